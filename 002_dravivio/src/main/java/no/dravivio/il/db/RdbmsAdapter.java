/*
 * Keeps MBean attribute values and relations in the "mbeans" datasource obtained from Storage,
 * layered over the in-memory cache of the parent adapter. open() gets the datasource, loads stored
 * relations into the relation service and then registers relListener, so later relation creation
 * and removal are written back; close() releases the datasource and unregisters that listener.
 * Each write goes to the cache through super first and then stores a map keyed by the MOID under
 * moid.toString(). Reads try the cache first, fall back to the stored record and copy what they
 * find back into the cache. While the datasource is null, before a successful open or after close,
 * each persistence step is skipped and a one-time warning is logged.
 */
package no.dravivio.il.db;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.db.Datasource;
import no.dravivio.common.db.IXmlPersistency;
import no.dravivio.common.db.InitializeException;
import no.dravivio.common.db.Storage;
import no.dravivio.common.msg.AxxException;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeNotFoundException;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.InvalidAttributeValueException;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.ReflectionException;
import no.dravivio.mgt.db.DBErrorException;
import no.dravivio.mgt.db.MBeanContainerDB;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.relation.Relation;
import no.dravivio.mgt.relation.RelationNotification;
import no.dravivio.mgt.relation.RelationServiceDB;

import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;

/**
 * Class used to set MBean data into RDBMS
 */

public class RdbmsAdapter extends MemoryDbAdapter {

    private static final Logger log = Logger.getLogger();

    /**
     * Storage singleton set in open(); it is only used there to look up the mbeans datasource.
     */
    private IXmlPersistency store;

    /**
     * Null before open() and after close(); every method checks it before touching persistence, so
     * its null state is what marks the adapter as closed.
     */
    private Datasource mbeanDatasource = null;

    /**
     * Compared against MOID.getClassname() to recognise table MBeans, which get extra handling on
     * both the write and the read path.
     */
    private static final String CLASS_NAME_AXXMBTABLE = AxxMBTable.class.getName();
    public static final String DATASOURCE_MBEAN = "mbeans";

    /**
     * Registered on the relation service by open(). Only created and removed relation
     * notifications are mirrored into the datasource; other type ids and non-relation
     * notifications are ignored.
     */
    private NotificationListener relListener = new NotificationListener() {
        public void handleNotification(Notification notification, Object handback) {

            if (notification instanceof RelationNotification) {
                RelationNotification relNot = (RelationNotification) notification;

                switch (relNot.getTypeId()) {
                    case RelationNotification.RELATION_CREATED:
                        createRelation(relNot.getRelation());
                        break;
                    case RelationNotification.RELATION_REMOVED:
                        removeRelation(relNot.getRelation());
                        break;
                    default:
                        break;
                }
            }
        }

        // The batch form dispatches each notification to the single handler in list order.
        public void handleNotifications(List<Notification> notifications, Object handback) {
            Iterator<Notification> it = notifications.iterator();

            while (it.hasNext()) {
                handleNotification(it.next(), handback);
            }
        }
    };
    /**
     * Static, so it is shared by all adapter instances: once any instance logs the closed warning,
     * no instance logs it again, and nothing resets it.
     */
    private static boolean hasLoggedClosedFailure = false;

    /**
     * Remove relation from DB.
     *
     * @param relation the relation to remove.
     */
    protected void removeRelation(Relation relation) {

        // Writing a null object under the relation id is how the stored record is removed;
        // failures are logged, not thrown.
        if(null != mbeanDatasource){
            try {
                mbeanDatasource.setBinaryResource(DATASOURCE_MBEAN, relation.getId(), (Object) null);
            } catch (XMLDBException e) {
                log.error("Failed to remove relation from DB: " + relation, e);
            }
        }
        else{
            logHasClosed();
        }

    }

    /**
     * Insert the relation in the mbeans datasource.
     *
     * @param relation the relation to insert in the db.
     */
    protected void createRelation(Relation relation) {

        // Transient relations are never written, so creating one leaves the datasource untouched.
        if (relation.isTransient()) {
            return;
        }

        // The stored value is a one-entry RelationDbMap keyed by the relation id, which is the
        // shape readRelations casts each query result to.
        RelationDbMap rdm = new RelationDbMap();

        rdm.put(relation.getId(), relation);

        if(null != mbeanDatasource){
            try {
                mbeanDatasource.setBinaryResource(DATASOURCE_MBEAN, relation.getId(), (Object) rdm);
            } catch (Exception e) {
                log.error("Failed to insert relation in DB: " + relation, e);
            }
        }
        else{
            logHasClosed();
        }

    }

    public void close() throws AxxException {

        // The cache closes first. Unregistering happens only while a datasource is held, so a
        // second close() does nothing further here.
        super.close();

        if (null != mbeanDatasource) {
            mbeanDatasource.cleanUp();
            mbeanDatasource = null;

            ManagedResource mr = getManagedResource();
            RelationServiceDB relDB = mr.getRelationDB();
            relDB.removeNotificationListener(relListener);
        }
    }

    /**
     * Create the MOID.
     *
     * @param moid the MOID to create.
     */
    public void create(MOID moid) {

        // Only delegates; nothing is stored until an attribute is set.
        super.create(moid);

    }

    /**
     * Delete moid from DB and memory cache.
     *
     * @param moid the MOID to delete.
     */
    public void delete(MOID moid) {

        // The cache entry is removed even when the datasource is closed; the stored record is then
        // removed by writing null under moid.toString().
        super.delete(moid);

        if(null != mbeanDatasource){
            try {
                mbeanDatasource.setBinaryResource(DATASOURCE_MBEAN, moid.toString(), (Object) null);
            } catch (XMLDBException e) {
                log.error("Failed to remove " + moid, e);
            }
        }
        else{
            logHasClosed();
        }

    }

    public void open(Properties properties) throws AxxException {
        super.open(properties);

        // A failed lookup does not stop open(): relations are still read, which then only logs the
        // closed warning, and the listener is still added before the AxxException is thrown at the
        // end.
        String failedToLoad = null;

        try {
            store = Storage.getInstance();

            try {
                mbeanDatasource = store.getDatasource(DATASOURCE_MBEAN);
            } catch (XMLDBException xe) {
                log.error("Unable to access Datasource for " + DATASOURCE_MBEAN + " - cannot write or read MBean data.");
                failedToLoad = DATASOURCE_MBEAN;
            }

            // The listener is attached only after the stored relations have been loaded into
            // relDB, and any earlier registration is removed first.
            ManagedResource mr = getManagedResource();
            RelationServiceDB relDB = mr.getRelationDB();

            // Clean up - just in case...

            relDB.removeNotificationListener(relListener);

            // Read relations...

            readRelations(relDB);

            // Add relation listener for notifications...

            relDB.addNotificationListener(relListener);

        } catch (InitializeException ie) {
            // An InitializeException aborts open() with a generic AxxException; the cause appears
            // only in the log.
            log.fatal("Failed to initialize persistency layer - cannot read or write relational- or MBean data!", ie);
            throw new AxxException("Fatal error occurred!");
        }

        if (null != failedToLoad) {
            throw new AxxException("Failed to access Datasource: " + failedToLoad);
        }
    }

    /**
     * Read relations from RDBMS, and add them to the Relation DB service.
     *
     * @param relDB the Relation service to update.
     */
    private void readRelations(RelationServiceDB relDB) {

        if(null != mbeanDatasource){
            AxxIterator relIt = null;

            try {
                // Results arrive in batches of up to 10 through next_n. Each element is one stored
                // RelationDbMap, and every relation in it is added to relDB.
                relIt = mbeanDatasource.query(DATASOURCE_MBEAN, "sql:ALL_RELATIONS");

                while (relIt.hasNext()) {
                    Object[] os = relIt.next_n(10);

                    if (os != null && os.length > 0) {

                        // For each result got one (or more) relation/s (or null DOC )

                        for (int i = 0; i < os.length; i++) {
                            RelationDbMap map = (RelationDbMap) os[i];

                            for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
                                String id = it.next();
                                Relation rel = map.getRelation(id);

                                // Add relation to db...

                                relDB.addRelation(rel);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including a cast failure on an unexpected result type, stops
                // loading at that point; relations already added stay, and open() carries on.
                log.error("Failed to load relations from RDBMS during open()", e);
            } finally {
                // The iterator is closed whether or not loading failed.
                if (null != relIt) {
                    relIt.close();
                }
            }
        }
        else{
            logHasClosed();
        }
    }

    /**
     * Save MBean attribute in DB.
     *
     * @param moid the MOID of the MBean to set attribute for.
     * @param attribute the attribute name.
     * @param value the attribute value.
     */
    public void setAttribute(MOID moid, String attribute, Object value) {

        // The cache is updated first, even when the datasource is closed.
        super.setAttribute(moid, attribute, value);

        // For a non-table MOID the written record holds only this one attribute.
        MBeansDbMap map = new MBeansDbMap();
        AttributeList list = new AttributeList();

        list.add(attribute, value);

        // For table MBeans the record also carries parent, parentAtt and the cached attributes,
        // which assertAxxMBTable later needs. Example: setting "rows" on a table whose cache holds
        // parent P and parentAtt "x" gives a list of rows, parent P and parentAtt "x", followed by
        // any other cached attributes.
        if (CLASS_NAME_AXXMBTABLE.equals(moid.getClassname())) {
            if (!"parent".equals(attribute)) {
                Object parent = super.getAttribute(moid, "parent", false);

                if (null != parent) {
                    list.add("parent", parent);
                }
            }
            if (!"parentAtt".equals(attribute)) {
                Object parentAtt = super.getAttribute(moid, "parentAtt", false);

                if (null != parentAtt) {
                    list.add("parentAtt", parentAtt);
                }
            }
            // The attributes returned by the in-memory layer are merged in; names already in the
            // list keep the values set above.
            AttributeList parentList = super.getAttributes(moid, null, false);
            // An attribute already in the list is not added again (one row per attribute name).
            for (Iterator it = parentList.iterator(); it.hasNext();) {
                Attribute att = (Attribute) it.next();
                if (list.getAttribute(att.getName()) == null) {
                    list.add(att);
                }
            }
        }
        map.put(moid, list);

        if(null != mbeanDatasource){
            try {
                mbeanDatasource.setBinaryResource(DATASOURCE_MBEAN, moid.toString(), (Object) map);

                // When the stored value is a table MOID, the table's cached "rows" is persisted
                // too through a recursive setAttribute on the table, which writes that table's
                // full record. The recursion ends there because rows is a MOID array, not a MOID.
                if (value instanceof MOID && CLASS_NAME_AXXMBTABLE.equals(((MOID) value).getClassname())) {

                    // In case of new table, make sure "rows" attribute is saved too...

                    MOID table = (MOID) value;
                    MOID[] rows = (MOID[]) super.getAttribute(table, "rows", false);

                    setAttribute(table, "rows", rows);
                }
            } catch (Exception e) {
                // Any persistence failure, including a cast failure on rows, is only logged as a
                // warning; the cache keeps the new value.
                log.warn("Failed to set attribute " + attribute + " on " + moid, e);
            }
        }
        else{
            logHasClosed();
        }
    }

    public void deleteRow(MOID rowMoid, String rowClassname) throws InstanceNotFoundException {

        super.deleteRow(rowMoid, rowClassname);

    }

    public MOID addRow(MOID tableMoid, AttributeList attributes, String rowClassname) throws AttributeNotFoundException, InvalidAttributeValueException {

        return super.addRow(tableMoid, attributes, rowClassname);
    }

    /**
     * Get attribute value from cache or DB.
     *
     * @param moid the MOID of the MBean to get attribute from.
     * @param attribute the attribute name.
     * @param supressError whether exceptions should be thrown or not.
     * @return the attribute value.
     */
    public Object getAttribute(MOID moid, String attribute, boolean supressError) {

        // Lookup order: the inherited db map, then the stored record, then super.getAttribute as a
        // last resort. A cached null counts the same as a missing key.
        Map<String,Object> superMap = db.get(moid);

        Object rc = null;

        if(null != superMap){
            rc = superMap.get(attribute);
        }

        if (null == rc) {

            if(null != mbeanDatasource){
                try {

                    Resource br = mbeanDatasource.getBinaryResource(DATASOURCE_MBEAN,  moid.toString());

                    if(null != br){
                        MBeansDbMap map = (MBeansDbMap) br.getContent();
                        // The stored record must be an MBeansDbMap whose entry for this MOID is an
                        // AttributeList; for an attribute missing from it, rc stays null.
                        Attribute att = ((AttributeList) map.get(moid)).getAttribute(attribute);

                        if (null != att) {
                            rc = att.getValue();
                        }

                        // Whatever was found, even null, is written back through super only, so
                        // reading never triggers a datasource write.
                        super.setAttribute(moid, attribute, rc);

                        // A table MOID loaded from storage is created, and its "rows" is then read
                        // through this method, which loads it into the cache as well.
                        if (rc instanceof MOID && CLASS_NAME_AXXMBTABLE.equals(((MOID) rc).getClassname())) {

                            // Make sure table is created from parent info...

                            create((MOID) rc);

                            Object value = getAttribute((MOID) rc, "rows", supressError);

                            if(null == value){
                                value = super.getDefaultValue((MOID)rc, "rows");
                            }
                        }
                    }
                } catch (XMLDBException e) {

                    // XMLDBExceptions with error code 300 are not logged; any other code is.
                    if(300 != e.errorCode){

                        log.error("Exception while getting attribute \'" + attribute + "\' for " + moid, e);
                    }
                }
            }
            else{
                logHasClosed();
            }
        }

        if (null == rc) {
            rc = super.getAttribute(moid, attribute, supressError);
        }

        // A non-null MOID value with a classname is treated as a reference that must exist in the
        // container, whichever step supplied it.
        if (null != rc && rc instanceof MOID && null != ((MOID) rc).getClassname()) {

            // There is an attached MOID - this MUST exist...

            MOID theMoid = (MOID) rc;

            try {
                if (!CLASS_NAME_AXXMBTABLE.equals(theMoid.getClassname())) {

                    try {

                        // If the MOID reference is placed on this MBean created by this node, create this MOID...

                        ManagedResource mr = getManagedResource();
                        RID rid = mr.getRID();

                        // Only MOIDs whose resource id equals this node's RID are created. For the
                        // others, when debug logging is on, a throwaway exception is logged so the
                        // calling stack trace is recorded.
                        if (rid.equals(theMoid.getResourceId())) {
                            MBeanContainerDB ldb = mr.getContainerDB();

                            ldb.create(theMoid);
                        } else {
                            if(log.isDebugEnabled()){
                                try{
                                    throw new Exception();
                                }
                                catch(Exception e){
                                    log.debug("Tried to create " + theMoid + " in cont.db " + rid, e);
                                }
                            }
                        }
                    } catch (InstanceAlreadyExistsException iae) {
                        // Ignore!
                    }
                } else {
                    // For a table reference, "rows" is fetched through getAttributes. If present
                    // the table MBean is built by assertAxxMBTable; otherwise the MOID is created
                    // directly in the container DB. An existing instance is ignored in both paths.
                    AttributeList atts = getAttributes(theMoid, new String[]{"rows"}, supressError);

                    if (null != atts.getAttribute("rows")) {

                        assertAxxMBTable(theMoid, atts, supressError);
                    } else {
                        try {
                            getManagedResource().getContainerDB().create(theMoid);
                        } catch (InstanceAlreadyExistsException iae) {
                            // Ignore...
                        }
                    }

                }
            } catch (Exception e1) {
                // Any other failure is logged against the requested moid, and the value is still
                // returned.
                log.error("Exception occurred when creating MOID: " + moid, e1);
            }
        }

        return rc;
    }

    /**
     * Helper method which creates an instance of the AxxMBTable MBean, and puts it into the container db.
     *
     * @param moid the MOID of the MBean.
     * @param atts the AttributeList containing some of the MBeans attributes.
     * @param supressError whether exceptions should be ignored yes/no.
     */
    private void assertAxxMBTable(MOID moid, AttributeList atts, boolean supressError) {

        Attribute att = null;

        // Parent and parentAtt come from atts when present, else from the cache, else through
        // getAttribute, which may read storage. getAttribute passes an atts holding only "rows",
        // so the fallbacks are what run there.
        att = atts.getAttribute("parent");

        MOID parent = (MOID) ((null == att) ? null : att.getValue());

        if (null == att) {          // Need to get value...
            parent = (MOID) super.getAttribute(moid, "parent", supressError);

            if (null == parent) {
                parent = (MOID) getAttribute(moid, "parent", supressError);
            }
        }

        att = atts.getAttribute("parentAtt");

        String attName = (String) ((null == att) ? null : att.getValue());

        if (null == att) {      // Need to get value...
            attName = (String) super.getAttribute(moid, "parentAtt", supressError);

            if (null == attName) {
                attName = (String) getAttribute(moid, "parentAtt", supressError);
            }
        }

        MBeanAttributeInfo aInfo = null;

        // When the parent's attribute info is missing, the table is built with access 0 and
        // maximum rows -1.
        int tableAccess = 0;
        int tableMaxRows = -1;

        if (null != parent && null != attName) {
            aInfo = getAttInfo(parent, attName);               // Get attribute info of the parent's table attribute...

            if (null != aInfo) {
                tableAccess = aInfo.getTableAccess();
                tableMaxRows = aInfo.getTableMaximumRows();
            } else {
                log.warn("No att info for " + moid + "." + attName);
            }

            AxxMBTable.RowProvider rowProvider = null;

            // Rows come from the row provider when one is created, otherwise from "rows" in atts,
            // otherwise an empty array; for example, no provider and a null rows value give a
            // table with zero rows.
            rowProvider = createRowProvider(parent, moid, attName, aInfo);

            MOID[] rows = null;

            if (null != rowProvider) {
                rows = rowProvider.getRows(getManagedResource());
            } else {
                Attribute rowsAttr = atts.getAttribute("rows");

                if (null != rowsAttr) {
                    rows = (MOID[]) rowsAttr.getValue();
                }
            }

            if (null == rows) {
                rows = new MOID[0];
            }

            // Make sure all rows are created...

            for (int i = 0; i < rows.length; i++) {
                // Each row is created in the container before the table is built. Rows that
                // already exist or are not found are skipped silently; other errors are logged and
                // the loop continues.
                MOID moid2 = rows[i];

                try {
                    getManagedResource().getContainerDB().create(moid2);
                } catch (InstanceAlreadyExistsException e) {
                    // Ignore...
                } catch (InstanceNotFoundException e) {
                    // Ignore...
                } catch (DBErrorException e) {
                    log.error("Exception occurred", e);
                } catch (ReflectionException e) {
                    log.error("Exception occurred", e);
                } catch (MBeanException e) {
                    log.error("Exception occurred", e);
                }
            }

            AxxMBTable table = new AxxMBTable(rowProvider, tableAccess, rows, tableMaxRows);

            table.setId(moid);

            getManagedResource().getContainerDB().insertMBean(table);
        } else {
            // Without both parent and parentAtt no table is built; only the default "rows" value
            // is fetched, and it is logged at debug level.
            Object o = getDefaultValue(moid, "rows");

            if (log.isDebugEnabled()) {
                log.debug("And prey, *WHAT* am I supposed to do with this: " + o);
            }
        }
    }

    /**
     * Get many attributes from cache or DB.
     *
     * @param moid the MOID of the MBean to get attributes from.
     * @param attributes the attribute names to get.
     * @param supressError whether exceptions should be thrown or not
     * @return an AttributeList with attributes from the MBean.
     */
    public AttributeList getAttributes(MOID moid, String[] attributes, boolean supressError) {
        // Each name goes through getAttribute in turn, so each lookup may read storage and create
        // referenced MOIDs. Values not found are added as null, and a null names array throws a
        // NullPointerException.
        AttributeList rc = new AttributeList();

        for (int i = 0; i < attributes.length; i++) {
            Object obj = getAttribute(moid, attributes[i], supressError);
            rc.add(attributes[i], obj);
        }
        return rc;
    }

    /**
     * Passes straight to the in-memory layer; relations reach storage only through relListener.
     */
    public void handleNotification(Notification notification, Object handback) {
        super.handleNotification(notification, handback);
    }


    public void handleNotifications(List<Notification> notifications, Object handback) {
        super.handleNotifications(notifications, handback);
    }

    /**
     * Find MOIDs complying at least partly to criteria.
     *
     * @param cls the classname criteria, or null.
     * @param rid the RID criteria, or null.
     * @param oid the objectname criteria, or null.
     * @return a MOIDList with MOIDs from the query.
     */
    protected MOIDList findMOIDs(final String cls, final String rid, final String oid) {

        // Null criteria become the SQL wildcard %. The pattern order is classname, objectname,
        // RID, unlike the parameter order, and a trailing % is appended: cls "A" with rid and oid
        // null gives MOID[A,%,%]%.
        MOIDList rc = new MOIDList();

        StringBuffer moidString = new StringBuffer();

        if(null != mbeanDatasource){
            moidString.append("MOID[");
            moidString.append((null == cls) ? "%" : cls);
            moidString.append(",");
            moidString.append((null == oid) ? "%" : oid);
            moidString.append(",");
            moidString.append((null == rid) ? "%" : rid);
            moidString.append("]");

            // Escape quotes so the criteria cannot break out of the string literal
            String theQuery = "SELECT DISTINCT RTRIM(MOID) AS MOID " +
                    " FROM MBEAN_DATA WHERE MOID LIKE '" + moidString.toString().replace("'", "''") + "%'";

            AxxIterator it = null;

            try {

                it = mbeanDatasource.query(DATASOURCE_MBEAN,"sql:" + theQuery);

                // Each batch element is a column map. Only MOIDs that created() accepts are
                // returned, and a failed query is logged while the MOIDs gathered so far are still
                // returned.
                while (it.hasNext()) {
                    Object[] o = it.next_n(10);
                    for (int i = 0; i < o.length; i++) {
                        Map<String,String> m = (Map<String,String>) o[i];

                        String newMoidString = m.get("MOID");

                        if (null != newMoidString) {
                            MOID newMoid = MOID.createMOID(newMoidString);

                            if (created(newMoid)) {
                                rc.add(newMoid);
                            }
                        }
                    }
                }

            } catch (XMLDBException e) {
                log.error("Caught exception when querying for MOIDs:\n" + theQuery, e);
            } finally {
                if (null != it) {
                    it.close();
                }
            }
        }
        else{
            logHasClosed();
        }

        return rc;
    }

    /**
     * Called wherever the datasource is null; through the static flag it warns at most once per
     * class load.
     */
    private void logHasClosed(){
        if(!hasLoggedClosedFailure){
            log.warn("The RdbmsAdapter cannot process the request as the server is shutting down, and the RdbmsAdapter has already closed.");
            hasLoggedClosedFailure = true;
        }
    }

}
