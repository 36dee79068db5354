package no.dravivio.client.gui.template.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.IFilterOperations;

/**
 * Filter the rows shown: calls filter on the IFilterOperations active in the application context.
 */
public class FilterAction extends AxxAction {

    private static final long serialVersionUID = 1L;

    public FilterAction() {
        super("Filter", "Filter", "Filter.gif", "Filter the rows shown", "", 'T');
    }

    public AxxResult execute(AxxParam params) {
        IFilterOperations ops = (IFilterOperations) appContext.get(IFilterOperations.class);
        if (ops == null) {
            return ERROR;
        }
        ops.filter();
        return OK;
    }
}
