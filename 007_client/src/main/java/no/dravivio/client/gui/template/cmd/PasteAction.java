package no.dravivio.client.gui.template.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.IClipboardOperations;

/**
 * Paste the clipboard into the selection: calls paste on the IClipboardOperations active in the application context.
 */
public class PasteAction extends AxxAction {

    private static final long serialVersionUID = 1L;

    public PasteAction() {
        super("Paste", "Paste", "Paste.gif", "Paste the clipboard into the selection", "control V", 'P');
    }

    public AxxResult execute(AxxParam params) {
        IClipboardOperations ops = (IClipboardOperations) appContext.get(IClipboardOperations.class);
        if (ops == null) {
            return ERROR;
        }
        ops.paste();
        return OK;
    }
}
