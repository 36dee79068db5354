package no.dravivio.bs.fm.apc.current;

import java.sql.SQLException;
import java.util.List;

import no.dravivio.bs.fm.SeverityInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.Severity;
import no.dravivio.mgt.notification.filter.NotExprFilter;

/**
 * CurrentAlarmCache. CurrentAlarms uses an implementation of this interface
 * that will hold the state of the current alarms (active and cleared) and the
 * corresponding AFS and AlarmLog that will hold a commited state of the
 * current alarms
 * - The AFS and Alaramlog is only updated if commit() is called
 * - Any state change will be persisted to the cache
 * 
 */
public interface CurrentAlarmCache {
    /**
     * Add an AlarmNotification.
     * 
     * @param alarm the alarm to add, if there is an alarm with the same
     *            AlarmPointIdentifier; that alarm will be updated with the new
     *            state and sequence number
     * @return true if ok, else false
     * @throws SQLException 
     */
    public boolean add(AlarmNotification alarm) throws SQLException;

    /**
     * Clear all alarms from backing store
     * 
     * @throws SQLException 
     */
    public void clear() throws SQLException;

    /**
     * Contains.
     * 
     * @param seqNum sequence number
     * @return true if found, else false
     */
    public boolean contains(long seqNum);

    /**
     * Get count per severity
     * 
     * @param severity severity
     * @return count
     */
    public Integer getSeverityCount(Severity severity);

    /**
     * Get most severe alarm in database
     * 
     * @return the most severe alarm
     * @throws SQLException 
     */
    public Severity getMostSevereAlarm(NotExprFilter filter) throws SQLException;

    /**
     * Check if there are cached changes that has not been commited to the AFS
     * and AlarmLog.
     * 
     * @throws SQLException 
     */
    public void commit() throws SQLException;
    
    /**
     * Get severities active alarms on moid
     * 
     * @param me MOID
     * @return mostSevereAlarm as SeverityInfo
     * @throws SQLException 
     */
    public SeverityInfo getSeverityInfo(MOID me) throws SQLException;

    /**
     * Get Total Active Alarms
     * 
     * @return total alarms
     */
    public Integer getTotalAlarms();

    /**
     * Query.
     * 
     * @param seqNum sequence number
     * @return an alarm matching matching sequence number
     * @throws SQLException 
     */
    public AlarmNotification query(long seqNum) throws SQLException;

    /**
     * Query alarmpoint.
     * 
     * @param moid MO identity
     * @param alarmId alarm type
     * @return a list of alarms for the sepecified alarm point
     * @throws SQLException 
     */
    public List queryAlarmPoint(MOID moid, String alarmId) throws SQLException;

    /**
     * Query managed element.
     * 
     * @param meMoid MO identity
     * @return a list of alarms sourced on descendants of MOID
     * @throws SQLException 
     */
    public List queryManagedElement(MOID meMoid) throws SQLException;

    /**
     * Query source.
     * 
     * @param moid MO identity
     * @return a list of alarms sourced on MOID
     * @throws SQLException 
     */
    public List querySource(MOID moid) throws SQLException;

    /**
     * Remove.
     * 
     * @param seqNum sequence number
     * @return true if found, else false
     * @throws SQLException 
     */
    public boolean remove(long seqNum) throws SQLException;

    /**
     * Get number of alarms in the backing store.
     * 
     * @return number of alarms
     * @throws SQLException 
     */
    public int size() throws SQLException;

    /**
     * Update.
     * 
     * @param ids server, agent and object location
     * @param alarm the alarm to update
     * @throws SQLException 
     */
    public void update(String[] ids, AlarmNotification alarm) throws SQLException;
}
