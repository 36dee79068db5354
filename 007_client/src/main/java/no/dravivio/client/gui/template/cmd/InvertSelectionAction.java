package no.dravivio.client.gui.template.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.ISelectOperations;

/**
 * Select the rows that are not selected: calls invertSelection on the ISelectOperations active in the application context.
 */
public class InvertSelectionAction extends AxxAction {

    private static final long serialVersionUID = 1L;

    public InvertSelectionAction() {
        super("InvertSelection", "Invert Selection", "InvertSelection.gif", "Select the rows that are not selected", "", 'I');
    }

    public AxxResult execute(AxxParam params) {
        ISelectOperations ops = (ISelectOperations) appContext.get(ISelectOperations.class);
        if (ops == null) {
            return ERROR;
        }
        ops.invertSelection();
        return OK;
    }
}
