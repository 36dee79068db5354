/*
 * Publishes the current alarm list as a working-memory component. Most public operations forward
 * to a CurrentAlarmCache built over the alarm storage plugin. Each SQLException is turned into a
 * logged error plus a fallback result: false, null, -1 or nothing. onCircuitResolved must run
 * before the other operations, because it fetches the XML storage, looks up the plugin and builds
 * the cache; until then both fields are null. The storage id is read lazily from the current
 * profile and is used both for the plugin lookup and for iterator queries.
 */
package no.dravivio.bs.fm.apc.current;

import java.sql.SQLException;
import java.util.List;

import no.dravivio.bs.fm.SeverityInfo;
import no.dravivio.bs.fm.apc.DefaultAPF;
import no.dravivio.bs.fm.apc.wm.WorkingMemoryMBean;
import no.dravivio.bs.log.AlarmStorage;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.db.IXmlPersistency;
import no.dravivio.common.db.PrioritizedCollection;
import no.dravivio.common.db.Storage;
import no.dravivio.common.db.xmldb.rdbms.CollectionImpl;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.Severity;
import no.dravivio.mgt.notification.filter.NotExprFilter;

import org.xmldb.api.base.Collection;

/**
 * CurrentAlarms.
 * 
 */
public class CurrentAlarms extends DefaultAPF implements WorkingMemoryMBean {

    private IXmlPersistency storage = null;

    private AlarmStorage storagePlugin = null;

    private CurrentAlarmCache cache;
    
    private static Logger log = Logger.getLogger();

    private String storageId = null;

    private static final String DEFAULT_STORAGE_ID = "activealarmlog";

    private static final String STORAGE_ID_PROP = "WorkingMemory.alarmstorage";
    
    public boolean add(AlarmNotification alarm) {
        try {

            // Alarms whose probable-cause qualifier starts with "Test" are logged at info level
            // before being cached.
            if (alarm.getProbCauseQual().startsWith("Test")) {
                log.info(alarm.getProbCauseQual());
            }
           return cache.add(alarm);
        } catch (SQLException e) {
            log.error("add:"+alarm,e);
            return false;
        }
    }

    public void clear() {
        try {
            cache.clear();
        } catch (SQLException e) {
            log.error("clear",e);
        }
    }

    public boolean contains(long seqNum) {
        return cache.contains(seqNum);
    }

    /**
     * The severity getters read counters that CurrentAlarmCacheImpl keeps in memory, so they never
     * query storage or force a commit.
     */
    public Integer getClearedAlarms() {
        return cache.getSeverityCount(Severity.SEVERITY_CLEARED);
    }

    public Integer getCriticalAlarms() {
        return cache.getSeverityCount(Severity.SEVERITY_CRITICAL);
    }

    public Integer getInderterminateAlarms() {
        return cache.getSeverityCount(Severity.SEVERITY_INDETERMINATE);
    }

    public Integer getMajorAlarms() {
        return cache.getSeverityCount(Severity.SEVERITY_MAJOR);
    }

    public Integer getWarningAlarms() {
        return cache.getSeverityCount(Severity.SEVERITY_WARNING);
    }

    public Integer getMinorAlarms() {
        return cache.getSeverityCount(Severity.SEVERITY_MINOR);
    }

    public String getDescription() {
        return "Current Alarm List";
    }

    public Severity getMostSevereAlarm(NotExprFilter filter) {
        try {
            return cache.getMostSevereAlarm(filter);
        } catch (SQLException e) {
            log.error("getMostSevereAlarm:"+filter,e);
            return null;
        }
    }

    public SeverityInfo getSeverityInfo(MOID me) {
        try {
           return cache.getSeverityInfo(me);
        } catch (SQLException e) {
            log.error("getSeverityInfo:"+me,e);
            return null;
        }
    }
    
    public Integer getTotalAlarms() {
        return cache.getTotalAlarms();
    }

    public AxxIterator iterator(NotExprFilter filter) {
        try {
            // Pending cache adds and deletes are written to storage first, because the query below
            // reads storage directly and would otherwise miss them.
            cache.commit();
            // A null filter sends "sql:" with nothing after it; otherwise the filter's expression
            // is appended to that prefix.
            if (filter == null) {
                return storage.query(getStorageId(), "sql:");
            } else {
                return storage.query(getStorageId(), "sql:" + filter.getFilter());
            }
        } catch (Exception e) {
            // Any exception, not only SQLException, ends here and makes the iterator null.
            log.error("Query '" + (filter == null ? "" : filter.getFilter()) + "' could not be executed", e);
            return null;
        }
    }

    public AlarmNotification query(long seqNum) {
        try {
            return cache.query(seqNum);
        } catch (SQLException e) {
            log.error("query:"+seqNum,e);
            return null;
        }
    }

    /**
     * The cache answers from its own holders when the alarm point is cached; a pending delete
     * there gives an empty list even if storage still has the row.
     */
    public List queryAlarmPoint(MOID moid, String alarmId) {
        try {
            return cache.queryAlarmPoint(moid, alarmId);
        } catch (SQLException e) {
            log.error("queryAlarmPoint:"+moid+":"+alarmId,e);
            return null;
        }
    }

    public List queryManagedElement(MOID meMoid) {
        try {
            return cache.queryManagedElement(meMoid);
        } catch (SQLException e) {
            log.error("queryManagedElement:"+meMoid,e);
            return null;
        }
    }

    public List querySource(MOID moid) {
        try {
            return cache.querySource(moid);
        } catch (SQLException e) {
          log.error("querySource:"+moid,e);
            return null;
        }
    }

    public boolean remove(long seqNum) {
        try {
           return cache.remove(seqNum);
        } catch (SQLException e) {
            log.error("remove:"+seqNum,e);
            return false;
        }
    }

    /**
     * The cache commits before counting. A return of -1 means storage could not be read, so
     * callers must not treat it as a count.
     */
    public int size() {
        try {
            return cache.size();
        } catch (SQLException e) {
            log.error("size",e);
            return -1;
        }
    }

    /**
     * When ids[0] is "Synch" the update goes straight to storage. Any other update is applied in
     * the cache as a remove followed by an add of the same sequence number.
     */
    public void update(String[] ids, AlarmNotification alarm) {
        try {
            cache.update(ids, alarm);
        } catch (SQLException e) {
            log.error("update:"+ids+":"+alarm,e);
        }
    }

    @Override
    public void onCircuitResolved() {
        super.onCircuitResolved();
        try {
            // If storage cannot be obtained, an OperationException is thrown and the cache is left
            // unset.
            storage = Storage.getInstance();
        } catch (Exception e) {
            throw new OperationException("Storage not found :" + e.getMessage());
        }
        storagePlugin=getAlarmPlugin();
        // Each call builds a fresh cache whose counters are reloaded from storage; changes not yet
        // committed in a previous cache are not carried over.
        cache=new CurrentAlarmCacheImpl(storagePlugin);
    }
    
    private AlarmStorage getAlarmPlugin() {
        AlarmStorage storagePlugin = null;
        try {
            // Only the first collection registered for the storage id is used; an empty list
            // throws, and that becomes an OperationException below.
            List l = Storage.getInstance().getCollectionsForStorage(getStorageId());
            PrioritizedCollection pc = (PrioritizedCollection) l.get(0);
            pc.getResourceCount();
            Collection coll = pc.getCollection();
            // Only a CollectionImpl can supply the plugin; any other collection type leaves it
            // null, which is rejected just below.
            if (coll instanceof CollectionImpl) {
                CollectionImpl collImpl = (CollectionImpl) coll;
                storagePlugin = (AlarmStorage) collImpl.getPluginByName(getStorageId());
            }
        } catch (Exception e) {
            throw new OperationException("Active Alarm Storage not found :" + e.getMessage(), e);
        }
        if (storagePlugin == null) {
            throw new OperationException("Active Alarm Storage not found");
        }
        return storagePlugin;
    }

    /**
     * Get the alarm storage id from the current profile.
     */
    public String getStorageId() {
        // The id is read from the profile once and kept; "activealarmlog" is used when the
        // property is absent.
        if (storageId == null) {
            storageId = ApplicationRunner.getCurrentProfile().getProperty(
                    STORAGE_ID_PROP,
                    DEFAULT_STORAGE_ID);
        }
        return storageId;
    }
}
