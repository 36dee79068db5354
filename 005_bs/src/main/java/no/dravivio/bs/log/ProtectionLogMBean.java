package no.dravivio.bs.log;

import no.dravivio.common.AxxIterator;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.notification.filter.NotExprFilter;

/**
 * Management interface of the protection log: the protection switch notifications (type 5) of
 * the server.
 */
public interface ProtectionLogMBean extends Mo {

    /**
     * The logged protection switches the filter selects, newest first.
     */
    AxxIterator getProtectionSwitchNotifications(NotExprFilter filter) throws MBeanException;

    /**
     * The network elements of the logged protection switches.
     */
    MOIDList getStoredNetworkElements() throws MBeanException;
}
