package no.dravivio.bs.fm.apc.wm;

import java.util.List;

import no.dravivio.bs.fm.SeverityInfo;
import no.dravivio.common.AxxIterator;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.Severity;
import no.dravivio.mgt.notification.filter.NotExprFilter;

/**
 * Management interface of a working memory: the store of the active alarms.
 */
public interface WorkingMemoryMBean extends Mo {

    String getDescription();

    /**
     * Counts of the active alarms of a managed element (or sourced on the object) by severity.
     */
    SeverityInfo getSeverityInfo(MOID me);

    /**
     * The most severe of the active alarms the filter selects; cleared if none.
     */
    Severity getMostSevereAlarm(NotExprFilter filter);

    boolean add(AlarmNotification alarm);

    boolean remove(long seqNum);

    void update(String[] ids, AlarmNotification alarm);

    boolean contains(long seqNum);

    AlarmNotification query(long seqNum);

    /**
     * The active alarms of an alarm point (source and alarm id).
     */
    List queryAlarmPoint(MOID moid, String alarmId);

    /**
     * The active alarms of a managed element.
     */
    List queryManagedElement(MOID meMoid);

    /**
     * The active alarms sourced on the object.
     */
    List querySource(MOID moid);

    int size();

    /**
     * The active alarms the filter selects, all for null.
     */
    AxxIterator iterator(NotExprFilter filter);

    void clear();

    Integer getClearedAlarms();

    Integer getWarningAlarms();

    Integer getMinorAlarms();

    Integer getMajorAlarms();

    Integer getCriticalAlarms();

    Integer getInderterminateAlarms();

    Integer getTotalAlarms();
}
