package no.dravivio.client.gui.template.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.ISelectOperations;

/**
 * Switch between selecting rows and selecting cells: calls toggleCellSelection on the ISelectOperations active in the application context.
 */
public class CellSelectionAction extends AxxAction {

    private static final long serialVersionUID = 1L;

    public CellSelectionAction() {
        super("CellSelection", "Cell Selection", "CellSelection.gif", "Switch between selecting rows and selecting cells", "", 'E');
    }

    public AxxResult execute(AxxParam params) {
        ISelectOperations ops = (ISelectOperations) appContext.get(ISelectOperations.class);
        if (ops == null) {
            return ERROR;
        }
        ops.toggleCellSelection();
        return OK;
    }
}
