package no.dravivio.client.appl.nl.cmd;

import no.dravivio.client.appl.nl.INotificationFilterListener;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Removes the filter of the page shown ("NotificationList.ClearFilter()").
 */
public class ClearFilterAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public ClearFilterAction() {
        super("ClearFilter", "$NotificationList.CLEAR_FILTER", "$NotificationList.CLEAR_FILTER_DESCR");
    }

    public AxxResult execute(AxxParam params) {
        INotificationFilterListener filters = (INotificationFilterListener) appContext.get("filterComboPanel");
        if (filters == null) {
            return ERROR;
        }
        filters.clearFilter();
        return OK;
    }
}
