package no.dravivio.client.gui.template.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.ISelectOperations;

/**
 * Select all rows: calls selectAll on the ISelectOperations active in the application context.
 */
public class SelectAllAction extends AxxAction {

    private static final long serialVersionUID = 1L;

    public SelectAllAction() {
        super("SelectAll", "Select All", "SelectAll.gif", "Select all rows", "control A", 'A');
    }

    public AxxResult execute(AxxParam params) {
        ISelectOperations ops = (ISelectOperations) appContext.get(ISelectOperations.class);
        if (ops == null) {
            return ERROR;
        }
        ops.selectAll();
        return OK;
    }
}
