package no.dravivio.client.appl.nl.cmd;

import no.dravivio.client.appl.nl.INotificationFilterListener;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Removes the filter of the page shown ("NotificationList.ClearFilter()"). The filter toolbar is
 * the notification list's "filterComboPanel" or the notification history's "filterToolbar".
 */
public class ClearFilterAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public ClearFilterAction() {
        super("ClearFilter", "$NotificationList.CLEAR_FILTER", "$NotificationList.CLEAR_FILTER_DESCR");
    }

    public AxxResult execute(AxxParam params) {
        INotificationFilterListener filters = getFilters(appContext);
        if (filters == null) {
            return ERROR;
        }
        filters.clearFilter();
        return OK;
    }

    /** The filter toolbar of the window (notification list or history), or null. */
    static INotificationFilterListener getFilters(ApplicationContext appContext) {
        Object filters = appContext.get("filterComboPanel");
        return (INotificationFilterListener) (filters != null ? filters : appContext.get("filterToolbar"));
    }
}
