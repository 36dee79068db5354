package no.dravivio.client.gui.template.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.IClipboardOperations;

/**
 * Copy the selection to the clipboard: calls copy on the IClipboardOperations active in the application context.
 */
public class CopyAction extends AxxAction {

    private static final long serialVersionUID = 1L;

    public CopyAction() {
        super("Copy", "Copy", "Copy.gif", "Copy the selection to the clipboard", "control C", 'C');
    }

    public AxxResult execute(AxxParam params) {
        IClipboardOperations ops = (IClipboardOperations) appContext.get(IClipboardOperations.class);
        if (ops == null) {
            return ERROR;
        }
        ops.copy();
        return OK;
    }
}
