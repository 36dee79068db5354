package no.dravivio.bs.fm;

import no.dravivio.common.AxxIterator;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.notification.Severity;
import no.dravivio.mgt.notification.filter.NotExprFilter;
import no.dravivio.mgt.notification.filter.RIDFilter;

/**
 * Management interface of the fault manager (MBean "FaultManager"): it runs the alarm
 * notifications through the alarm processing functions and answers for the active alarms.
 */
public interface FaultManagerMBean extends Mo {

    /**
     * Counts of the active alarms of a managed element (or sourced on the object) by severity.
     */
    SeverityInfo getSeverityInfo(MOID me);

    /**
     * The most severe of the active alarms the filter selects; cleared if none.
     */
    Severity getMostSevereAlarm(NotExprFilter filter);

    /**
     * The active alarms the filter selects (AlarmNotifications).
     */
    AxxIterator getActiveAlarms(NotExprFilter filter);

    /**
     * The log kept by the network element of the filter's resource: alarms (notification type
     * 7), events (9) or protection switches (5).
     */
    AxxIterator getNeAlarms(RIDFilter filter, int nType);

    /**
     * @param name the name of an alarm processing function, e.g. "AlarmLog"
     * @return its MOID
     * @throws MBeanException if there is no such function
     */
    MOID getAlarmProcessingFunctionMoid(String name) throws MBeanException;
}
