/*
 * Fronts an active alarm storage plugin, found by storage id, and forwards alarm operations to it.
 * onCircuitResolved gets the shared Storage instance and queues a task on the global thread pool
 * that does the plugin lookup in the background, so a later call usually finds it cached. Apart
 * from iterator, the alarm operations call getAlarmStoragePlugin, catch any exception, log it and
 * return a fallback of false, null or -1 instead of throwing. iterator instead queries the Storage
 * instance directly with an sql: prefixed filter, so it needs onCircuitResolved to have set
 * storage.
 */
package no.dravivio.bs.fm.apc.wm;

import java.util.List;

import no.dravivio.bs.fm.SeverityInfo;
import no.dravivio.bs.fm.apc.DefaultAPF;
import no.dravivio.bs.log.AlarmStorage;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.db.IXmlPersistency;
import no.dravivio.common.db.PrioritizedCollection;
import no.dravivio.common.db.Storage;
import no.dravivio.common.db.xmldb.rdbms.CollectionImpl;
import no.dravivio.common.thread.AxxThreadPool;
import no.dravivio.common.thread.AxxThreadPoolFactory;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.Severity;
import no.dravivio.mgt.notification.filter.NotExprFilter;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.XMLDBException;

/**
 * This class implements the working memory, it keeps track of the outstanding
 * alarms through the active alarm storage.
 */

public class WorkingMemory extends DefaultAPF
    implements WorkingMemoryMBean {

    private static Logger log = Logger.getLogger();
    /**
     * Volatile so that a thread seeing it non-null outside the lock also sees the fully set
     * plugin; it is written once, under the lock.
     */
    private volatile AlarmStorage storagePlugin = null;
    private IXmlPersistency storage = null;

    private static final String DEFAULT_STORAGE_ID = "activealarmlog";
    private static final String STORAGE_ID_PROP = "WorkingMemory.alarmstorage";
    /**
     * Resolved on the first getStorageId call and reused; the same id names both the storage and
     * the plugin inside its collection.
     */
    private String storageId = null;

    public String getStorageId() {
        // Read from the current profile property WorkingMemory.alarmstorage, falling back to
        // activealarmlog when the property is unset.
        if (storageId == null)
            storageId = ApplicationRunner.getCurrentProfile().getProperty(STORAGE_ID_PROP, DEFAULT_STORAGE_ID);
        return storageId;
    }

    public String getDescription() {
        return "The Working Memory that keeps a set of alarms";
    }

    @Override
    public void onCircuitResolved() {
        super.onCircuitResolved();
        try {
            storage = Storage.getInstance();
        } catch (Exception e) {
            // A missing Storage fails circuit resolution here rather than leaving storage null for
            // iterator.
            throw new OperationException("Storage not found :" + e.getMessage());
        }

        AxxThreadPool globalThreadPool = AxxThreadPoolFactory.get("GlobalThreadPool");
        // The lookup runs off the caller's thread; a failed lookup leaves the field null, so later
        // calls retry it themselves.
        Runnable initTask = new Runnable() {
            public void run() {
                getAlarmStoragePlugin();
            }
        };
        globalThreadPool.invokeLater(initTask);
    }

    // Looks up the alarm storage plugin on first use
    private AlarmStorage getAlarmStoragePlugin() {
        // Double-checked lookup: the unlocked check keeps the common path lock free, and the
        // second check under the lock stops two threads from both resolving the plugin.
        if (storagePlugin == null) {
            synchronized (this) {
                if (storagePlugin == null) {
                    // The local variable shadows the field, so the field is assigned only after a
                    // non-null plugin is found; on failure the OperationException leaves the field
                    // null and the next call tries again.
                    AlarmStorage storagePlugin = null;
                    try {
                        // Only the first collection listed for the storage id is used; an empty
                        // list makes get(0) throw, which surfaces as an OperationException.
                        List l = Storage.getInstance().getCollectionsForStorage(getStorageId());
                        PrioritizedCollection pc = (PrioritizedCollection) l.get(0);
                        pc.getResourceCount();
                        Collection coll = pc.getCollection();
                        // The plugin is fetched only from a CollectionImpl; any other collection
                        // type leaves it null and ends in the not-found exception.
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
                    this.storagePlugin = storagePlugin;
                }
            }
        }
        return this.storagePlugin;
    }

    public SeverityInfo getSeverityInfo(MOID me) {
        SeverityInfo severityInfo = null;
        try {
            // Returns null if the plugin lookup or the query fails.
            severityInfo = getAlarmStoragePlugin().getSeverityInfo(me);
        } catch (Exception e) {
            log.error("getSeverityInfo()", e);
        }
        return severityInfo;
    }

    public Severity getMostSevereAlarm(NotExprFilter filter) {
        Severity severity = null;
        try {
            severity = getAlarmStoragePlugin().getMostSevereAlarm(filter);
        } catch (Exception e) {
            log.error("getMostSevereAlarm()", e);
        }
        return severity;
    }

    public boolean add(AlarmNotification alarm) {
        boolean added = false;
        try {
            // false comes back both when the plugin refuses the alarm and when an exception was
            // logged, and callers cannot tell the two apart.
            added = getAlarmStoragePlugin().add(alarm);
        } catch (Exception e) {
            log.error("add()", e);
        }
        return added;
    }

    public boolean remove(long seqNum) {
        boolean removed = false;
        try {
            removed = getAlarmStoragePlugin().remove(seqNum);
        } catch (Exception e) {
            log.error("remove()", e);
        }
        return removed;
    }

    public void update(String[] ids, AlarmNotification alarm) {
        try {
            getAlarmStoragePlugin().update(ids, alarm);
        } catch (Exception e) {
            log.error("update()", e);
        }
    }

    public boolean contains(long seqNum) {
        boolean contains = false;
        try {
            contains = getAlarmStoragePlugin().contains(seqNum);
        } catch (Exception e) {
            log.error("contains()", e);
        }
        return contains;
    }

    public AlarmNotification query(long seqNum) {
        AlarmNotification alarm = null;
        try {
            alarm = getAlarmStoragePlugin().query(seqNum);
        } catch (Exception e) {
            log.error("query()", e);
        }
        return alarm;
    }

    public List queryAlarmPoint(MOID moid, String alarmId) {
        List list = null;
        try {
            list = getAlarmStoragePlugin().queryAlarmPoint(moid, alarmId);
        } catch (Exception e) {
            log.error("query()", e);
        }
        return list;
    }


    public List queryManagedElement(MOID meMoid) {
        List list = null;
        try {
            list = getAlarmStoragePlugin().queryManagedElement(meMoid);
        } catch (Exception e) {
            log.error("queryManagedElement()", e);
        }
        return list;
    }

    public List querySource(MOID moid) {
        List list = null;
        try {
            list = getAlarmStoragePlugin().querySource(moid);
        } catch (Exception e) {
            log.error("querySource()", e);
        }
        return list;
    }

    public int size() {
        // -1 is returned when the size could not be read, including when the plugin lookup fails.
        int size = -1;
        try {
            size = getAlarmStoragePlugin().size();
        } catch (Exception e) {
            log.error("size()", e);
        }
        return size;
    }

    public AxxIterator iterator(NotExprFilter filter) {
        try {
            // A null filter sends the bare sql: prefix; otherwise the text from filter.getFilter()
            // follows the prefix.
            if (filter == null)
                return storage.query(getStorageId(), "sql:");
            else
                return storage.query(getStorageId(), "sql:" + filter.getFilter());
        } catch (XMLDBException e) {
            log.error("Query '" + (filter == null ? "" : filter.getFilter()) + "' could not be executed", e);
        }
        // Reached only after a logged XMLDBException; other exceptions propagate to the caller.
        return null;
    }

    public void clear() {
        try {
            getAlarmStoragePlugin().clear();
        } catch (Exception e) {
            log.error("clear()", e);
        }
    }

    public boolean reload() {
        // Always reports that nothing was reloaded.
        return false;
    }

    public Integer getClearedAlarms() {
        // Each severity counter asks the plugin for the count of one severity and returns -1 if
        // that fails.
        try {
            return new Integer(getAlarmStoragePlugin().getSeverityCount(Severity.SEVERITY_CLEARED));
        } catch (Exception e) {
            log.error("Failed getting severity count", e);
            return new Integer(-1);
        }
    }

    public Integer getWarningAlarms() {
        try {
            return new Integer(getAlarmStoragePlugin().getSeverityCount(Severity.SEVERITY_WARNING));
        } catch (Exception e) {
            log.error("Failed getting severity count", e);
            return new Integer(-1);
        }
    }

    public Integer getMinorAlarms() {
        try {
            return new Integer(getAlarmStoragePlugin().getSeverityCount(Severity.SEVERITY_MINOR));
        } catch (Exception e) {
            log.error("Failed getting severity count", e);
            return new Integer(-1);
        }
    }

    public Integer getMajorAlarms() {
        try {
            return new Integer(getAlarmStoragePlugin().getSeverityCount(Severity.SEVERITY_MAJOR));
        } catch (Exception e) {
            log.error("Failed getting severity count", e);
            return new Integer(-1);
        }
    }

    public Integer getCriticalAlarms() {
        try {
            return new Integer(getAlarmStoragePlugin().getSeverityCount(Severity.SEVERITY_CRITICAL));
        } catch (Exception e) {
            log.error("Failed getting severity count", e);
            return new Integer(-1);
        }
    }

    public Integer getInderterminateAlarms() {
        try {
            return new Integer(getAlarmStoragePlugin().getSeverityCount(Severity.SEVERITY_INDETERMINATE));
        } catch (Exception e) {
            log.error("Failed getting severity count", e);
            return new Integer(-1);
        }
    }

    public Integer getTotalAlarms() {
        // Same fallback as size(): -1 when the count could not be read.
        return new Integer(size());
    }

}
