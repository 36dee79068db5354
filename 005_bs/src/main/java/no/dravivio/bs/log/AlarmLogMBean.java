package no.dravivio.bs.log;

import no.dravivio.common.AxxIterator;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.notification.filter.NotExprFilter;

/**
 * Management interface of the alarm log: every alarm the fault manager has processed.
 */
public interface AlarmLogMBean extends Mo {

    /**
     * The logged alarms the filter selects, newest first.
     */
    AxxIterator getAlarms(NotExprFilter filter) throws MBeanException;

    /**
     * The network elements of the logged alarms.
     */
    MOIDList getStoredNetworkElements() throws MBeanException;

    /**
     * The number of logged alarms.
     */
    Integer getStoredAlarms() throws MBeanException;
}
