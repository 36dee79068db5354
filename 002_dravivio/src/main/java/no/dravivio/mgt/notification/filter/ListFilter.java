package no.dravivio.mgt.notification.filter;

import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;

/**
 * Matches a notification that any of the given filters matches.
 */
public class ListFilter implements NotificationFilter {

    private static final long serialVersionUID = 1L;

    private final NotificationFilter[] filters;

    public ListFilter(NotificationFilter[] filters) {
        this.filters = filters;
    }

    public boolean match(Notification notification) {
        for (int i = 0; i < filters.length; i++) {
            if (filters[i] != null && filters[i].match(notification)) {
                return true;
            }
        }
        return false;
    }
}
