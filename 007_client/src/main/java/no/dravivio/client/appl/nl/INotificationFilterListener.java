package no.dravivio.client.appl.nl;

import java.util.Map;

/**
 * Receives the notification filters chosen by the user (in a filter dialog or a command).
 */
public interface INotificationFilterListener {
    /**
     * @param filter the filter's values (field name to values, plus "filterType" and maybe
     *            "expression"); null removes the filter
     * @param temporary true for a filter that is not kept among the named filters
     */
    void setFilter(Map filter, boolean temporary);

    /** Goes back to showing everything. */
    void clearFilter();
}
