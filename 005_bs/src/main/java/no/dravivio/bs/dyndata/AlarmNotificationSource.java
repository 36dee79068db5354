package no.dravivio.bs.dyndata;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.bs.fm.FaultManagerMBean;
import no.dravivio.bs.fm.SeverityInfo;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.im.FilterFactory;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.Severity;
import no.dravivio.mgt.notification.filter.NotExprFilter;
import no.dravivio.mgt.poll.PollListener;
import no.dravivio.mgt.poll.PollResultReport;

/**
 * A source reporting the most severe active alarm of an alarm point (a managed object, or one
 * alarm id of it), or of all alarms a filter selects (an aggregation, e.g. all alarms of a
 * managed element). The value reported is a {@link Severity}; cleared when no alarm is active.
 * <p>
 * The active alarms are read from the fault manager when the source is initialised and then
 * followed through the alarm notifications given to {@link #handleAlarm(AlarmNotification)}.
 * An alarm source of an administrative status provider also reports the polled administrative
 * status.
 */
public class AlarmNotificationSource extends DataSource implements PollListener {

    private static final long serialVersionUID = 1L;

    private static Logger log = Logger.getLogger();

    private final String almId;
    /** The filter of an aggregation, null for an alarm point. */
    private final NotExprFilter customFilter;
    private transient FaultManagerMBean almRep;
    private boolean adminStatusSource = false;
    /** Severities of the active alarms by their instance id (alarm point). */
    private final Map active = new HashMap();
    private Severity reported;

    /**
     * An alarm point: the alarms of the managed object, of the given alarm id or of any id (null).
     */
    public AlarmNotificationSource(MOID moid, String almId, String id) {
        super(moid, id);
        this.almId = almId;
        this.customFilter = null;
    }

    /**
     * An aggregation: the alarms the filter selects.
     */
    public AlarmNotificationSource(MOID moid, NotExprFilter filter, String id) {
        super(moid, id);
        this.almId = null;
        this.customFilter = filter;
    }

    public int getType() {
        return DataChangeReport.TYPE_ALARM;
    }

    /**
     * True for an aggregation, whose alarms come from other objects than its own MOID.
     */
    public boolean hasCustomFilter() {
        return customFilter != null;
    }

    /**
     * The filter selecting the alarms of this source.
     */
    public NotExprFilter getFilter() {
        if (customFilter != null) {
            return customFilter;
        }
        return FilterFactory.createAlarmPointFilter(getMoid(), almId);
    }

    public String getAlarmId() {
        return almId;
    }

    void setAlarmRepository(FaultManagerMBean almRep) {
        this.almRep = almRep;
    }

    void setIsAdminStatusSource(boolean adminStatusSource) {
        this.adminStatusSource = adminStatusSource;
    }

    public boolean isAdminStatusSource() {
        return adminStatusSource;
    }

    /**
     * @return true if the alarm belongs to this source
     */
    public boolean matches(AlarmNotification alm) {
        if (customFilter != null) {
            return customFilter.match(alm);
        }
        return getMoid().equals(alm.getMOID()) && (almId == null || almId.equals(alm.getAlarmId()));
    }

    /**
     * Reads the active alarms of the source from the fault manager and reports the most severe
     * one, or reports the status when the source's objects cannot be read.
     */
    public synchronized void init(int status) {
        if (status != DataChangeReport.STATUS_OK) {
            fireChange(getType(), null, status);
            return;
        }
        active.clear();
        if (almRep != null) {
            try {
                AxxIterator it = almRep.getActiveAlarms(getFilter());
                if (it != null) {
                    try {
                        while (it.hasNext()) {
                            Object[] alarms = it.next_n(50);
                            for (int i = 0; alarms != null && i < alarms.length; i++) {
                                if (alarms[i] instanceof AlarmNotification) {
                                    put((AlarmNotification) alarms[i]);
                                }
                            }
                        }
                    } finally {
                        it.close();
                    }
                }
            } catch (RuntimeException e) {
                log.error("Could not read the active alarms of " + getMoid(), e);
                fireChange(getType(), null, DataChangeReport.STATUS_NO_ACCESS);
                return;
            }
        }
        reported = mostSevere();
        fireChange(getType(), reported, DataChangeReport.STATUS_OK);
    }

    /**
     * Follows an alarm of this source: a cleared alarm ends the active alarm of its alarm point.
     * A change of the most severe alarm is reported.
     */
    public synchronized void handleAlarm(AlarmNotification alm) {
        put(alm);
        Severity severity = mostSevere();
        if (!severity.equals(reported)) {
            reported = severity;
            fireChange(getType(), severity, DataChangeReport.STATUS_OK);
        }
    }

    private void put(AlarmNotification alm) {
        Object key = alm.getNotificationInstanceId();
        Severity severity = alm.getSeverity();
        if (severity == null || Severity.SEVERITY_CLEARED.equals(severity)) {
            active.remove(key);
        } else {
            active.put(key, severity);
        }
    }

    private Severity mostSevere() {
        SeverityInfo info = new SeverityInfo();
        for (Iterator it = active.values().iterator(); it.hasNext();) {
            info.add((Severity) it.next(), 1);
        }
        return info.getMostSevere();
    }

    /**
     * Reports the polled administrative status.
     */
    public void handlePollResult(PollResultReport result) {
        fireChange(DataChangeReport.TYPE_ADMIN_STATUS, result.getValue(), DataChangeReport.STATUS_OK);
    }
}
