package no.dravivio.client.gui.template.cmd;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Closes the window of the context.
 */
public class CloseAction extends AxxAction {

    private static final long serialVersionUID = 1L;

    public CloseAction() {
        super("Close", "Close", null, "Close the window", "", 'C');
    }

    public AxxResult execute(AxxParam params) {
        DesktopWindow dw = appContext.getDesktopWindow();
        if (dw != null) {
            dw.closeWindow();
        }
        return OK;
    }
}
