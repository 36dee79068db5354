package no.dravivio.im.tplgy.db;

import java.util.Iterator;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.db.InitializeException;
import no.dravivio.common.db.PrioritizedCollection;
import no.dravivio.common.db.Storage;
import no.dravivio.common.db.xmldb.rdbms.modules.BinaryResourceImpl;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.im.IMLookup;
import no.dravivio.im.tplgy.E2ELog;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;

import org.xmldb.api.base.XMLDBException;

/**
 * Topology database: Separate data source for additional data and setuplogs.
 * Implemented as singleton instance.
 */
public class TopologyDatabase {

    /**
     * Failed during open.
     */
    public static final int ERROR_EXCEPTION_DURING_OPEN = 1;

    /**
     * Failed to open.
     */
    public static final int ERROR_FAILED_TO_OPEN = 2;

    public static final String DS_ID = "tplgy";

    /**
     * Instance of topology database.
     */
    private static volatile TopologyDatabase instance;

    private PrioritizedCollection pc;

    private TopologyDatabase() throws XMLDBException, InitializeException {
        // Only the first collection registered for the "tplgy" storage is used, and it must be a
        // PrioritizedCollection.
        pc = (PrioritizedCollection) Storage.getInstance().getCollectionsForStorage(DS_ID).get(0);
    }

    /**
     * EnvironmentException carries code 1 for XMLDBException and code 2 for InitializeException,
     * with the original exception as cause.
     */
    public static final TopologyDatabase getInstance() throws EnvironmentException {
        EnvironmentException envex = null;
        if (null == instance) {
            synchronized (DS_ID) {
                try {
                    if (null == instance) {
                        instance = new TopologyDatabase();
                    }
                } catch (XMLDBException e) {
                    envex = new EnvironmentException(ERROR_EXCEPTION_DURING_OPEN,
                            "An exception occurred during open of the " + "'" + DS_ID + "' datasource.");
                    envex.initCause(e);
                } catch (InitializeException e) {
                    envex = new EnvironmentException(ERROR_FAILED_TO_OPEN, "Failed to open the " + "'" + DS_ID + "' datasource.");
                    envex.initCause(e);
                }

            }
            // Thrown after leaving the lock; instance is still null, so the next call tries to
            // open again.
            if (null != envex) {
                throw envex;
            }
        }
        return instance;

    }

    /**
     * Insert a setup log entry.
     * @param oid OID of MO
     * @param op Help text describing what you are doing.
     * @param object Object (usually MOID)
     * @param data Additional data to insert.
     */
    public SetupLogEntry insertSetuplog(final String oid, final String op, final Object object, final AttributeList data) throws EnvironmentException {
        SetupLogEntry entry = new SetupLogEntry(oid, op, object, data);
        insertSetuplog(entry);
        return entry;
    }

    /**
     * Insert a setup log entry.
     * @param entry Setup log entry to insert.
     */
    public void insertSetuplog(final SetupLogEntry entry) {
        // dbop names the step in progress so the error message tells which write failed.
        String dbop = null;
        try {
            dbop = "inserting additional data";
            // Additional data is written before the log entry; if that write fails, no log entry
            // is written.
            pc.setObject(DS_ID, entry.getData(), false);
            dbop = "inserting setup log entry";pc.setObject(DS_ID, entry, false);
        } catch (XMLDBException xe) {
            throw new EnvironmentException("Failed to update data when " + dbop, xe);
        }
    }

    /**
     * Insert new additional data.
     * @param data Data to insert.
     * @return Index of new entry.
     */
    public int insertAdditionalData(final AttributeList data) {
        // Data must not be null. An empty list stores nothing and returns -1.
        int rc = -1;
        if (!data.isEmpty()) {
            AdditionalDataEntry entry = new AdditionalDataEntry(data);
            rc = insertOrUpdateAdditionalData(entry);
        }
        return rc;
    }

    /**
     * Insert or update data in the additional data table.
     * @param entry Entry
     * @return ID of insert/update.
     */
    private int insertOrUpdateAdditionalData(final AdditionalDataEntry entry) {
        int rc = -1;
        try {
            pc.setObject(DS_ID, entry, false);
            // The index is read back from the entry after the write; the cast to int truncates
            // values outside int range.
            rc = (int) entry.getIndex();
        } catch (XMLDBException xe) {
            throw new EnvironmentException("Failed to insert additional data:\n" + entry.toColumnString(), xe);
        }
        return rc;
    }

    /**
     * Update existing additional data.
     * @param idx Additional data index.
     * @param data New content.
     * @param isUnion If true, the new data is stored as is; otherwise the old
     * entry is removed and only attributes of the new data already present in
     * the old entry are kept.
     */
    public void updateAdditionalData(final int idx, final AttributeList data, final boolean isUnion) {
        // Read before any removal, since intersection mode filters against the old contents.
        AttributeList currentData = getAdditionalData(idx);
        AttributeList toInsertData = new AttributeList();
        if (!isUnion) {
            // The old row is removed first, and the kept attributes are then written under the
            // same index. An attribute is kept only if the old entry has a non-null value for its
            // name, and it takes the new value. Example: old {a, b} and new {b, c} store {b} with
            // the new b.
            removeAdditionalData(idx);
            for (Iterator iter = data.iterator(); iter.hasNext();) {
                Attribute att = (Attribute) iter.next();
                if (null != currentData.getValue(att.getName())) {
                    toInsertData.add(att);
                }
            }
        } else {
            // The caller's list is stored unchanged; old attributes are not merged in here.
            toInsertData = data;
        }
        AdditionalDataEntry newData = new AdditionalDataEntry(toInsertData);
        // The existing index is reused so the write targets the same key.
        newData.setIndex(idx);
        // The check avoids building column strings when debug logging is off.
        if (E2ELog.persistence.isDebugEnabled()) {
            if (isUnion) {
                E2ELog.persistence.debug("Updating additional data (union): " + idx + "\n" + toInsertData.toColumnString());
            } else {
                E2ELog.persistence.debug("Updating additional data (intersection): " + idx + "\nOld data:\n" + currentData.toColumnString() + "\nNew data:\n" + toInsertData.toColumnString());
            }
        }
        insertOrUpdateAdditionalData(newData);
    }

    public AttributeList getAdditionalData(final int record) {
        AttributeList rc = null;
        AxxIterator it = EmptyIterator.getInstance();
        try {
            // For record 42 the query is "sql:ADT:42".
            it = pc.query(DS_ID, "sql:ADT:" + record);
            try {
                // On success an entry with index record is returned, even if no rows match. Rows
                // are fetched one at a time and each must be an Attribute.
                rc = new AdditionalDataEntry(record, new AttributeList());
                while (it.hasNext()) {
                    Object[] o = it.next_n(1);
                    for (int i = 0; i < o.length; i++) {
                        Attribute entry = (Attribute) o[i];
                        rc.add(entry);
                    }
                }
            } finally {
                if (null != it) {
                    it.close();
                }
            }
        } catch (XMLDBException e) {
            throw new EnvironmentException("Failed to read additional data from database.", e);
        }
        return rc;
    }

    /**
     * Get an iterator of SetupLogEntries describing all changes related to
     * supplied MOID.
     * @param id MOID to query
     * @return Iterator of SetupLogEntries describing all changes related to
     * supplied MOID.
     */
    public AxxIterator getSetupLogEntries(final MOID id) {
        AxxIterator it = EmptyIterator.getInstance();
        try {
            // The iterator is returned unclosed; the caller owns it and must close it.
            it = pc.query(DS_ID, "sql:SETUPLOG:" + id.getObjectId().getId());

        } catch (XMLDBException e) {
            throw new EnvironmentException("Failed to read setup log from database.", e);
        }
        return it;
    }

    public void removeSetuplog(MOID id) {
        try {
            // The removal resource is named by the object id and holds a proxy for the MOID.
            BinaryResourceImpl br = (BinaryResourceImpl) pc.createResource(id.getObjectId().getId(), "BinaryResource");
            br.setContentAsObject(IMLookup.createProxy(id));
            pc.removeResource(br);
        } catch (XMLDBException e) {
            throw new EnvironmentException("Failed to remove setup log entries for " + id, e);
        }
    }

    /**
     * Removes additional data.
     * @param adtData Additional data id.
     */
    public void removeAdditionalData(final int adtData) {
        try {
            // Unlike setup log removal, this resource is named by the data source id and holds the
            // index as an Integer.
            BinaryResourceImpl br = (BinaryResourceImpl) pc.createResource(DS_ID, "BinaryResource");
            br.setContentAsObject(new Integer(adtData));
            pc.removeResource(br);
        } catch (XMLDBException xe) {
            throw new EnvironmentException("Failed to remove additional data from database: " + adtData, xe);
        }
    }

    /**
     * Get OID to setuplog table.
     * @param ms Management server
     * @param moid MOID
     * @return Setup log table OID; currently always MOID.NULL.
     */
    public MOID getSetupLogTableMoid(ManagementServer ms, MOID moid) {
        // TODO Implement
        return MOID.NULL;
    }
}
