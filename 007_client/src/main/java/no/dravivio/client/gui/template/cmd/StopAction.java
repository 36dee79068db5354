package no.dravivio.client.gui.template.cmd;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.CommonWindow;

/**
 * Stops the work the window of the context has running.
 */
public class StopAction extends AxxAction {

    private static final long serialVersionUID = 1L;

    public StopAction() {
        super("Stop", "Stop", "Stop.gif", "Stop the running operation", "ESCAPE", 'S');
    }

    public AxxResult execute(AxxParam params) {
        DesktopWindow dw = appContext.getDesktopWindow();
        if (dw instanceof CommonWindow) {
            ((CommonWindow) dw).stop();
            return OK;
        }
        return ERROR;
    }
}
