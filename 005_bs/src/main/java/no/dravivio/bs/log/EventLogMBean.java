package no.dravivio.bs.log;

import no.dravivio.common.AxxIterator;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.notification.filter.NotExprFilter;

/**
 * Management interface of the event log: the event notifications (type 9) of the server.
 */
public interface EventLogMBean extends Mo {

    /**
     * The logged events the filter selects, newest first.
     */
    AxxIterator getEvents(NotExprFilter filter) throws MBeanException;

    /**
     * The network elements of the logged events.
     */
    MOIDList getStoredNetworkElements() throws MBeanException;
}
