package no.dravivio.client.appl.nl.cmd;

import java.util.Map;

import no.dravivio.client.appl.nl.INotificationFilterListener;
import no.dravivio.client.appl.nl.TableTab;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.table.ExprFilterWindow;
import no.dravivio.common.ICallback;

/**
 * Lets the user put together a filter for the page shown (in a filter window) and applies it as
 * a temporary filter.
 */
public class FilterAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public FilterAction() {
        super("Filter", "$NotificationList.FILTER", "Filter.gif", "$NotificationList.FILTER_DESCR", null, 'F');
    }

    public AxxResult execute(AxxParam params) {
        final INotificationFilterListener filters = ClearFilterAction.getFilters(appContext);
        if (filters == null) {
            return ERROR;
        }
        TableTab tab = (TableTab) appContext.get("selectedtab");
        int type = tab != null ? tab.getNotificationType() : 7;
        ExprFilterWindow window = new ExprFilterWindow("Filter", appContext.getDesktopWindow(), true, type,
                new ICallback() {
                    public void call(Object data) {
                        if (data instanceof Map) {
                            Map filter = (Map) data;
                            filter.put("filterType", "default");
                            filters.setFilter(filter, true);
                        }
                    }
                });
        window.setVisible(true);
        return OK;
    }
}
