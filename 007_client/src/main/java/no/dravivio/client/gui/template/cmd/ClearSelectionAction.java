package no.dravivio.client.gui.template.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.ISelectOperations;

/**
 * Clear the selection: calls clearSelection on the ISelectOperations active in the application context.
 */
public class ClearSelectionAction extends AxxAction {

    private static final long serialVersionUID = 1L;

    public ClearSelectionAction() {
        super("ClearSelection", "Clear Selection", "ClearSelection.gif", "Clear the selection", "", 'L');
    }

    public AxxResult execute(AxxParam params) {
        ISelectOperations ops = (ISelectOperations) appContext.get(ISelectOperations.class);
        if (ops == null) {
            return ERROR;
        }
        ops.clearSelection();
        return OK;
    }
}
