package no.dravivio.client.appl.nl;

import no.dravivio.mgt.notification.NotificationFilter;

/**
 * A window whose notifications the filter toolbar filters.
 */
public interface IFilterOperations {
    /**
     * @param filter the filter to apply; null shows everything
     */
    void setFilter(NotificationFilter filter);
}
