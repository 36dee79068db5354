package no.dravivio.bs.fm.apc.current;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.bs.fm.SeverityInfo;
import no.dravivio.bs.log.AlarmStorage;
import no.dravivio.common.Logger;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.Severity;
import no.dravivio.mgt.notification.filter.NotExprFilter;

/**
 * CurrentAlarmCache implementation that will hold the state of the current
 * alarms (active and cleared) and the corresponding AFS and AlarmLog that
 * will hold a commited state of the current alarms
 * - The AFS and Alaramlog is only updated if commit() is called
 * - Any state change will be persisted to the cache
 * 
 */
public class CurrentAlarmCacheImpl implements CurrentAlarmCache {

    private static Logger log = Logger.getLogger();

    private AlarmStorage db = null;

    /**
     * Maps each alarm source MOID to an inner map from alarm id to its AlarmHolder. The same
     * holder objects are also values in seqnoMap, so both indexes must always be updated together.
     */
    private Map alarmPointMap = new HashMap();

    private Map seqnoMap = new HashMap();

    /**
     * Indexed by Severity.value(), so every severity value must lie in 0..5.
     */
    Integer[] severityStatistic = new Integer[6];

    private int totalAlarms = 0;

    /**
     * Set by add and remove; reset by commit() and clear().
     */
    boolean dirty = false;
    
    public CurrentAlarmCacheImpl(AlarmStorage storagePlugin) {
        db=storagePlugin;
        // If storage cannot be read here, the error is only logged and the counters start at 0.
        init();
    }

    /*
     * clar severity statistic
     */
    private void clarStatistic() {
        totalAlarms = 0;
        severityStatistic[Severity.SEVERITY_CLEARED.value()] = new Integer(0);
        severityStatistic[Severity.SEVERITY_CRITICAL.value()] = new Integer(0);
        severityStatistic[Severity.SEVERITY_INDETERMINATE.value()] = new Integer(0);
        severityStatistic[Severity.SEVERITY_MAJOR.value()] = new Integer(0);
        severityStatistic[Severity.SEVERITY_MINOR.value()] = new Integer(0);
        severityStatistic[Severity.SEVERITY_WARNING.value()] = new Integer(0);
    }

    private void countDown(AlarmNotification alarm) {
        int sev = alarm.getSeverity().value();
        severityStatistic[sev] = new Integer(severityStatistic[sev].intValue() - 1);
        totalAlarms--;
    }

    /*
     * Init from backing store
     */
    private void init() {
        try {
            totalAlarms = db.size();
            severityStatistic[Severity.SEVERITY_CLEARED.value()] = new Integer(db.getSeverityCount(Severity.SEVERITY_CLEARED));
            severityStatistic[Severity.SEVERITY_CRITICAL.value()] = new Integer(db.getSeverityCount(Severity.SEVERITY_CRITICAL));
            severityStatistic[Severity.SEVERITY_INDETERMINATE.value()] = new Integer(db
                    .getSeverityCount(Severity.SEVERITY_INDETERMINATE));
            severityStatistic[Severity.SEVERITY_MAJOR.value()] = new Integer(db.getSeverityCount(Severity.SEVERITY_MAJOR));
            severityStatistic[Severity.SEVERITY_MINOR.value()] = new Integer(db.getSeverityCount(Severity.SEVERITY_MINOR));
            severityStatistic[Severity.SEVERITY_WARNING.value()] = new Integer(db.getSeverityCount(Severity.SEVERITY_WARNING));
        } catch (SQLException e) {
            log.error("init", e);
            clarStatistic();
        }
    }

    /**
     * Walks every cached holder not yet committed. An existing storage row (dbSeqNum > 0) is
     * deleted before an ADD holder is inserted, so each alarm point keeps at most one stored row.
     * A DELETE holder only loses its row and then leaves both maps (storage answers for its alarm
     * point from then on); ADD holders stay in both maps after commit.
     */
    public synchronized void commit() throws SQLException {
        if(dirty) {
            log.info("commit");
            Iterator iter = seqnoMap.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                AlarmHolder holder = (AlarmHolder)entry.getValue();
                if(holder.dbSeqNum > 0 && !holder.commited) {
                    db.remove(holder.dbSeqNum);
                }
                if(holder.state == AlarmHolder.ADD && !holder.commited) {
                    db.add(holder.alarm);
                    holder.dbSeqNum = holder.alarm.getSequenceNumber();
                }
                holder.commited = true;
                if (holder.state == AlarmHolder.DELETE) {
                    iter.remove();
                    Map alarmIdMap = (Map) alarmPointMap.get(holder.alarm.getSource());
                    alarmIdMap.remove(holder.alarm.getAlarmId(), holder);
                    if (alarmIdMap.isEmpty()) {
                        alarmPointMap.remove(holder.alarm.getSource());
                    }
                }
            }
            dirty = false;
        }
    }
    
    /*
     * Clear the alarm cache
     */
    public void clearCache() {
        // Only drops the indexes; counters and storage are left untouched.
        alarmPointMap = new HashMap();
        seqnoMap = new HashMap();
    }

    /*
     * Get an AlarmHolder from Cache
     */
    private AlarmHolder getAlarmHolder(AlarmNotification alarm) {
        AlarmHolder holder = null;
        Map alarmIdMap = (Map) alarmPointMap.get(alarm.getSource());
        if (alarmIdMap != null) {
            holder = (AlarmHolder) alarmIdMap.get(alarm.getAlarmId());
        }
        return holder;
    }
    
    /*
     * Add an alarm to the cache
     */
    public synchronized boolean add(AlarmNotification alarm) throws SQLException {
        dirty = true;
        AlarmHolder holder = getAlarmHolder(alarm);
        // Same alarm point already cached: the holder is re-keyed under the new sequence number
        // and keeps its dbSeqNum, so commit replaces the stored row.
        if (holder != null) {

            // Remove Old Seqnum pointer in SeqnoMap
            seqnoMap.remove(new Long(holder.alarm.getSequenceNumber()));

            // New mapping
            seqnoMap.put(new Long(alarm.getSequenceNumber()), holder);
            if (holder.state == AlarmHolder.ADD) {
                countDown(holder.alarm);
            }
            holder.alarm = alarm;
            holder.state = AlarmHolder.ADD;
            holder.commited = false;
        } else {
            AlarmHolder newholder = new AlarmHolder();
            newholder.alarm = alarm;
            // Looks up any row already stored for this alarm point, so commit deletes it before
            // inserting. Only the first entry is used.
            List list = db.queryAlarmPoint(alarm.getMOID(), alarm.getAlarmId());
            if(list != null && list.size() > 0) {
                AlarmNotification prevAlarm = (AlarmNotification)list.get(0);
                newholder.dbSeqNum = prevAlarm.getSequenceNumber();
                countDown(prevAlarm);
            }
            Map alarmIdMap = (Map)alarmPointMap.get(alarm.getSource());
            if (alarmIdMap == null) {
                alarmIdMap = new HashMap();
                alarmPointMap.put(alarm.getSource(), alarmIdMap);
            }
            alarmIdMap.put(alarm.getAlarmId(), newholder);
            seqnoMap.put(new Long(alarm.getSequenceNumber()), newholder);
        }
        // Counts the added alarm; a replaced alarm point's previous severity is counted down above.
        Integer count = severityStatistic[alarm.getSeverity().value()];
        Integer newValue = new Integer(count.intValue() + 1);
        severityStatistic[alarm.getSeverity().value()] = newValue;
        totalAlarms++;
        return true;
    }

    /*
     * Remove an alarm from the cache
     */
    public synchronized boolean remove(long seqNum) throws SQLException {
        dirty = true;

        // A cached alarm is only marked DELETE and stays indexed, so query and queryAlarmPoint
        // hide it until commit.
        AlarmHolder alarmHolder = (AlarmHolder) seqnoMap.get(new Long(seqNum));
        AlarmNotification alarm = null;
        if (alarmHolder != null && alarmHolder.state != AlarmHolder.DELETE) {
            alarmHolder.state = AlarmHolder.DELETE;
            alarmHolder.commited = false;
            alarm = alarmHolder.alarm;
        } else if (alarmHolder == null) {
            // Not cached: loads the alarm from storage and caches a DELETE holder with its
            // dbSeqNum, so commit removes the stored row.
            alarm = db.query(seqNum);
            if (alarm != null) {
                alarmHolder = new AlarmHolder();
                alarmHolder.alarm = alarm;
                alarmHolder.state = AlarmHolder.DELETE;
                alarmHolder.dbSeqNum = seqNum;
               
                Map alarmIdMap = (Map) alarmPointMap.get(alarm.getSource());
                if (alarmIdMap == null) {
                    alarmIdMap = new HashMap();
                    alarmPointMap.put(alarm.getSource(), alarmIdMap);
                }
                alarmIdMap.put(alarm.getAlarmId(), alarmHolder);
                seqnoMap.put(new Long(alarm.getSequenceNumber()), alarmHolder);
            }
        }
       
        // An unknown sequence number leaves the counters unchanged, yet true is still returned.
        if (alarm != null) {
            Integer count = severityStatistic[alarm.getSeverity().value()];
            Integer newValue = new Integer(count.intValue() - 1);
            severityStatistic[alarm.getSeverity().value()] = newValue;
            totalAlarms--;
        }
        return true;
    }

    /*
     * Remove all entries from the cache and the database
     * 
     */
    public synchronized void clear() throws SQLException {
        // Empties the cache, resets the counters to 0 and clears storage.
        dirty = false;
        clearCache();
        clarStatistic();
        db.clear();
    }

    /*
     * Check if cache contains an alarm; one not cached is looked up in storage
     * 
     */
    public boolean contains(long seqNum) {
        AlarmHolder holder = (AlarmHolder) seqnoMap.get(new Long(seqNum));
        if (holder == null) {
            try {
                return db.contains(seqNum);
            } catch (SQLException e) {
                log.error("contains", e);
                return false;
            }
        }
        return holder.state != AlarmHolder.DELETE;
    }

    /*
     * Get severity count for alarms in the cache
     */
    public Integer getSeverityCount(Severity sev) {
        // Served from the in-memory counters without touching storage.
        return severityStatistic[sev.value()];
    }

    /*
     * Get most severe alarm in cache
     */
    public Severity getMostSevereAlarm(NotExprFilter filter) throws SQLException {
        // Pending changes are committed first so storage answers with the cached state.
        commit();
        return db.getMostSevereAlarm(filter);
    }
    
    /*
     * Get SeverityInfo from cache
     * 
     */
    public SeverityInfo getSeverityInfo(MOID me) throws SQLException {
        commit();
        return db.getSeverityInfo(me);
    }
    
    /**
     * Get Total Active Alarms
     * 
     */
    public Integer getTotalAlarms() {
        return new Integer(totalAlarms);
    }

    /*
     * Get a alarm from the cache
     */
    public AlarmNotification query(long seqNum) throws SQLException {
        AlarmNotification alarm=null;
        AlarmHolder holder=(AlarmHolder) seqnoMap.get(new Long(seqNum));
        if(holder==null) {
            alarm=db.query(seqNum);
        } else if(holder.state!=AlarmHolder.DELETE) {
            alarm=holder.alarm;
        }
        return alarm;
    }

    /*
     * Get a list of alarms for alarmpoint from cache; that is alarm(s) with 
     * the same alarmpoint identifier; this can be a list with 0 or 1 entry
     * from the cache or storage; from the storage we have to check if the alarm
     * is deleted not commited in the cache or already commited to the 
     * the storage but not yet deleted in the cache
     *  - if entry exists in cache use this it it has an ADD state
     *  - if entry exists in cache and it has a DELETE state; the list should 
     *    be empty
     */
    public List queryAlarmPoint(MOID moid, String alarmId) throws SQLException {
        Map alarmIdMap = (Map) alarmPointMap.get(moid);
        if (alarmIdMap != null) {
            AlarmHolder holder = (AlarmHolder) alarmIdMap.get(alarmId);
            if (holder != null) {
                if(holder.state==AlarmHolder.DELETE) {
                    // A deleted alarm point yields an empty list, not the stored row.
                    return new ArrayList(1);
                } else {
                    List retval = new ArrayList(1);
                    retval.add(holder.alarm);
                    return retval;
                }
            }
        }
        return db.queryAlarmPoint(moid,alarmId);
    }

    /*
     * Get a list of alarms from cache with source start with MOID; 
     * this will list commit any pending changes to storage
     */
    public List queryManagedElement(MOID meMoid) throws SQLException {
        commit();
        return db.queryManagedElement(meMoid);
    }

    /*
     * Get a list of alarms from cache sourced on MOID; 
     * this will list commit any pending changes to storage
     */
    public List querySource(MOID moid) throws SQLException {
        commit();
        return db.querySource(moid);
    }

    /*
     * Get the totalnumber of alarms in cache from storage
     */
    public int size() throws SQLException {
        commit();
        return db.size();
    }

    /*
     * Update; apply a AlarmNotification update
     */
    public void update(String[] ids, AlarmNotification alarm) throws SQLException {
        // ids must hold at least one element. "Synch" updates go straight to storage, bypassing
        // the cache and counters.
        if(ids[0].equals("Synch")) {
            db.update(ids,alarm);
        } else {
            // TODO:Check if alarm i in cache; if
            // not add it to the cache
            
            // Remove olde one and add new state be aware of
            // ADD/DELETE 
            remove(alarm.getSequenceNumber());
            // remove then add moves the counts. For example, MAJOR to MINOR gives MAJOR -1, MINOR
            // +1, with the total unchanged. The holder ends in ADD state.
            add(alarm);
        }
    }
}
