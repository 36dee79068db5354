package no.dravivio.il.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.ValParser;
import no.dravivio.common.msg.AxxException;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeNotFoundException;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.InvalidAttributeValueException;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.db.MBeanContainerDB;
import no.dravivio.mgt.db.OidGenerator;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.OCNotification;
import no.dravivio.mgt.notification.ODNotification;

/**
 * Keeps the attribute values of the MBeans of a database resource in memory, by MOID. It follows
 * the creation (type 0) and deletion (type 1) notifications of the resource's MBeans to keep one
 * entry per MBean. Subclasses keep the values in a database as well.
 * <p>
 * A table attribute holds the MOID of an {@link AxxMBTable} whose entry has "parent" (the MOID of
 * the MBean), "parentAtt" (the attribute) and "rows" (MOID[]).
 */
public class MemoryDbAdapter implements NotificationListener {
    private static final Logger log = Logger.getLogger();
    private static final String TABLE_CLASS = AxxMBTable.class.getName();

    /** Attribute values by MOID. */
    protected final Map<MOID, Map<String, Object>> db = new HashMap<MOID, Map<String, Object>>();

    private ManagedResource resource;
    /** The MBeans being made again from what was kept. */
    private final Set<MOID> restoring = Collections.synchronizedSet(new HashSet<MOID>());
    private NotificationHandler notificationHandler;

    /**
     * The attributes of a table MBean.
     */
    public static class TableMap extends HashMap {
        private static final long serialVersionUID = 1L;
    }

    public void setManagedResource(ManagedResource resource) {
        this.resource = resource;
    }

    public ManagedResource getManagedResource() {
        return resource;
    }

    /**
     * Starts following the creation and deletion of the resource's MBeans.
     */
    public void open(Properties properties) throws AxxException {
        if (resource != null) {
            notificationHandler = resource.getNotificationHandler();
            if (notificationHandler != null) {
                notificationHandler.addNotificationListener(this, null, null);
            }
        }
    }

    public void close() throws AxxException {
        if (notificationHandler != null) {
            notificationHandler.removeNotificationListener(this);
            notificationHandler = null;
        }
        synchronized (db) {
            db.clear();
        }
    }

    /**
     * Makes the entry of an MBean, holding its "Id".
     */
    public void create(MOID moid) {
        boolean isNew;
        synchronized (db) {
            isNew = !db.containsKey(moid);
            if (isNew) {
                db.put(moid, newEntry(moid));
            }
        }
        if (isNew) {
            setAttribute(moid, "Id", moid);
        }
    }

    private static Map<String, Object> newEntry(MOID moid) {
        return TABLE_CLASS.equals(moid.getClassname()) ? new TableMap() : new LinkedHashMap<String, Object>();
    }

    public void delete(MOID moid) {
        synchronized (db) {
            db.remove(moid);
        }
    }

    public void setAttribute(MOID moid, String attribute, Object value) {
        synchronized (db) {
            Map<String, Object> entry = db.get(moid);
            if (entry == null) {
                entry = newEntry(moid);
                db.put(moid, entry);
            }
            entry.put(attribute, value);
        }
    }

    /**
     * The value kept (a null kept counts as none), else the attribute's default value.
     *
     * @param supressError when false, an attribute the MBean's class does not have is an error
     * @throws AttributeNotFoundException for an unknown attribute, unless suppressed
     */
    public Object getAttribute(MOID moid, String attribute, boolean supressError) {
        synchronized (db) {
            Map<String, Object> entry = db.get(moid);
            Object value = entry == null ? null : entry.get(attribute);
            if (value != null) {
                return value;
            }
        }
        if ("Id".equals(attribute)) {
            return moid;
        }
        MBeanAttributeInfo info = getAttInfo(moid, attribute);
        if (info == null) {
            if (!supressError && getMBeanInfo(moid) != null && !isTableAttribute(moid, attribute)) {
                throw new AttributeNotFoundException(attribute, "No attribute " + attribute + " in " + moid);
            }
            return getDefaultValue(moid, attribute);
        }
        return getDefaultValue(moid, attribute);
    }

    private static boolean isTableAttribute(MOID moid, String attribute) {
        return TABLE_CLASS.equals(moid.getClassname())
                && ("rows".equals(attribute) || "parent".equals(attribute) || "parentAtt".equals(attribute));
    }

    /**
     * @param attributes the attributes, or null for all kept for the MBean
     */
    public AttributeList getAttributes(MOID moid, String[] attributes, boolean supressError) {
        AttributeList result = new AttributeList();
        if (attributes == null) {
            synchronized (db) {
                Map<String, Object> entry = db.get(moid);
                if (entry != null) {
                    Iterator<Map.Entry<String, Object>> iter = entry.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, Object> e = iter.next();
                        result.add(new Attribute(e.getKey(), e.getValue()));
                    }
                }
            }
            return result;
        }
        for (int i = 0; i < attributes.length; i++) {
            result.add(new Attribute(attributes[i], getAttribute(moid, attributes[i], supressError)));
        }
        return result;
    }

    /**
     * Makes a row MBean of the table with the attributes given, and adds it to the table's rows.
     *
     * @return the row's MOID
     */
    public MOID addRow(MOID tableMoid, AttributeList attributes, String rowClassname)
            throws AttributeNotFoundException, InvalidAttributeValueException {
        MOID rowMoid = new MOID(rowClassname, OidGenerator.getInstance().getOid(), tableMoid.getResourceId());
        // the row holds its attributes before its MBean is made: its onCreate reads them
        create(rowMoid);
        if (attributes != null) {
            for (int i = 0; i < attributes.size(); i++) {
                Attribute att = attributes.get(i);
                setAttribute(rowMoid, att.getName(), att.getValue());
            }
        }
        try {
            rowMoid = resource.getContainerDB().create(rowMoid).getId();
        } catch (Exception e) {
            delete(rowMoid);
            throw new InvalidAttributeValueException("Cannot create row " + rowMoid + ": " + e.getMessage(), e);
        }
        synchronized (db) {
            List<MOID> rows = new ArrayList<MOID>(Arrays.asList(getRows(tableMoid)));
            rows.add(rowMoid);
            setAttribute(tableMoid, "rows", rows.toArray(new MOID[rows.size()]));
        }
        return rowMoid;
    }

    /**
     * Removes the row from the table that has it and deletes the row MBean.
     */
    public void deleteRow(MOID rowMoid, String rowClassname) throws InstanceNotFoundException {
        MOID table = null;
        synchronized (db) {
            Iterator<Map.Entry<MOID, Map<String, Object>>> iter = db.entrySet().iterator();
            while (iter.hasNext() && table == null) {
                Map.Entry<MOID, Map<String, Object>> e = iter.next();
                Object rows = e.getValue().get("rows");
                if (e.getValue() instanceof TableMap && rows instanceof MOID[]
                        && Arrays.asList((MOID[]) rows).contains(rowMoid)) {
                    table = e.getKey();
                }
            }
        }
        if (table == null) {
            throw new InstanceNotFoundException("No table has the row " + rowMoid, rowMoid);
        }
        synchronized (db) {
            List<MOID> rows = new ArrayList<MOID>(Arrays.asList(getRows(table)));
            rows.remove(rowMoid);
            setAttribute(table, "rows", rows.toArray(new MOID[rows.size()]));
        }
        resource.getContainerDB().delete(rowMoid);
        delete(rowMoid);
    }

    private MOID[] getRows(MOID tableMoid) {
        Object rows = getAttribute(tableMoid, "rows", true);
        return rows instanceof MOID[] ? (MOID[]) rows : new MOID[0];
    }

    /**
     * Makes the entry of each MBean of this resource created, and drops the entry of each one
     * deleted.
     */
    public void handleNotification(Notification notification, Object handback) {
        Object source = notification.getSource();
        if (!(source instanceof MOID) || resource == null) {
            return;
        }
        MOID moid = (MOID) source;
        if (moid.getResourceId() == null || !moid.getResourceId().equals(resource.getRID())) {
            return;
        }
        if (notification.getTypeId() == OCNotification.TYPE_ID) {
            create(moid);
        } else if (notification.getTypeId() == ODNotification.TYPE_ID) {
            delete(moid);
        }
    }

    public void handleNotifications(List<Notification> notifications, Object handback) {
        Iterator<Notification> iter = notifications.iterator();
        while (iter.hasNext()) {
            handleNotification(iter.next(), handback);
        }
    }

    /**
     * The MOIDs kept that match the MOID (null parts match anything), with their MBeans made.
     */
    public MOIDList findMOIDs(MOID query) {
        String rid = query.getResourceId() == null ? null : query.getResourceId().getId();
        String oid = query.getObjectId() == null ? null : query.getObjectId().getId();
        return findMOIDs(query.getClassname(), rid, oid);
    }

    /**
     * The MOIDs kept that match the parts given (null matches anything) and whose MBean exists.
     */
    protected MOIDList findMOIDs(String cls, String rid, String oid) {
        List<MOID> candidates;
        synchronized (db) {
            candidates = new ArrayList<MOID>(db.keySet());
        }
        MOIDList result = new MOIDList();
        Iterator<MOID> iter = candidates.iterator();
        while (iter.hasNext()) {
            MOID m = iter.next();
            if ((cls == null || cls.equals(m.getClassname()))
                    && (rid == null || (m.getResourceId() != null && rid.equals(m.getResourceId().getId())))
                    && (oid == null || (m.getObjectId() != null && oid.equals(m.getObjectId().getId())))
                    && created(m)) {
                result.add(m);
            }
        }
        return result;
    }

    /**
     * Makes sure the MBean of a stored MOID exists in the resource's store, creating it if needed.
     * An MBean whose class can only be made with constructor arguments is left to the equipment
     * loader that made it (with the arguments of its configuration).
     *
     * @return false when it cannot be created
     */
    protected boolean created(MOID moid) {
        MBeanContainerDB cdb = resource.getContainerDB();
        try {
            cdb.getMBean(moid);
            return true;
        } catch (InstanceNotFoundException e) {
            // not made yet
        } catch (Exception e) {
            log.warn("Failed looking up " + moid, e);
            return false;
        }
        try {
            if (TABLE_CLASS.equals(moid.getClassname()) || needsArguments(moid.getClassname())) {
                return false;
            }
            restoring.add(moid);
            try {
                cdb.create(moid);
            } finally {
                restoring.remove(moid);
            }
            return true;
        } catch (InstanceAlreadyExistsException e) {
            return true;
        } catch (Exception e) {
            log.warn("Failed restoring " + moid, e);
            return false;
        }
    }

    /**
     * @return true while the MBean is made again from what was kept (created) and a value of the
     *         attribute was kept for it
     */
    public boolean isKept(MOID moid, String attribute) {
        if (!restoring.contains(moid)) {
            return false;
        }
        // reads a value kept in the database into the entry
        getAttribute(moid, attribute, true);
        synchronized (db) {
            Map<String, Object> entry = db.get(moid);
            return entry != null && entry.get(attribute) != null;
        }
    }

    /**
     * @return true when the class is known and has public constructors, none without arguments
     *         or with only its MBeanInfo (the two forms the MBean factory makes)
     */
    private static boolean needsArguments(String classname) {
        try {
            java.lang.reflect.Constructor[] cons = Class.forName(classname).getConstructors();
            for (int i = 0; i < cons.length; i++) {
                Class[] params = cons[i].getParameterTypes();
                if (params.length == 0 || (params.length == 1 && params[0] == no.dravivio.mgt.MBeanInfo.class)) {
                    return false;
                }
            }
            return cons.length > 0;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (LinkageError e) {
            return false;
        }
    }

    /**
     * The default value of an attribute of the MBean's class, converted to the attribute's type;
     * for a table attribute a new, empty table. Null when there is none.
     */
    protected Object getDefaultValue(MOID moid, String attribute) {
        if (TABLE_CLASS.equals(moid.getClassname())) {
            return "rows".equals(attribute) ? new MOID[0] : null;
        }
        MBeanAttributeInfo info = getAttInfo(moid, attribute);
        if (info == null) {
            return null;
        }
        if (info.getKind() == MBeanAttributeInfo.TABLE) {
            return createTable(moid, attribute, info);
        }
        Object def = info.getDefaultValue();
        if (def instanceof String && info.getType() != null && !String.class.getName().equals(info.getType())) {
            try {
                return ValParser.parse((String) def, info.getType());
            } catch (RuntimeException e) {
                log.warn("Default value " + def + " of " + moid + "." + attribute + " is no " + info.getType(), e);
                return null;
            }
        }
        return def;
    }

    private MOID createTable(MOID parent, String attribute, MBeanAttributeInfo info) {
        MOID tableMoid = new MOID(TABLE_CLASS, parent.getObjectId().getId() + "." + attribute, parent.getResourceId());
        synchronized (db) {
            if (!db.containsKey(tableMoid)) {
                Map<String, Object> entry = newEntry(tableMoid);
                entry.put("parent", parent);
                entry.put("parentAtt", attribute);
                entry.put("rows", new MOID[0]);
                db.put(tableMoid, entry);
            }
        }
        try {
            resource.getContainerDB().getMBean(tableMoid);
        } catch (InstanceNotFoundException e) {
            AxxMBTable table = new AxxMBTable(createRowProvider(parent, tableMoid, attribute, info),
                    info.getTableAccess(), new MOID[0], info.getTableMaximumRows());
            table.setId(tableMoid);
            resource.getContainerDB().insertMBean(table);
        }
        setAttribute(parent, attribute, tableMoid);
        return tableMoid;
    }

    /**
     * @return the information of an attribute of the MBean's class, or null
     */
    protected MBeanAttributeInfo getAttInfo(MOID moid, String attribute) {
        MBeanInfo info = getMBeanInfo(moid);
        return info == null ? null : info.getAttribute(attribute);
    }

    private MBeanInfo getMBeanInfo(MOID moid) {
        if (resource == null || resource.getMBeanContainer() == null || moid.getClassname() == null) {
            return null;
        }
        try {
            return resource.getMBeanContainer().getMBeanRepository().getMBeanInfo(moid);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Rows of a database table are kept in its "rows" attribute, so no provider gives them.
     */
    protected AxxMBTable.RowProvider createRowProvider(MOID parent, MOID tableMoid, String attribute, MBeanAttributeInfo info) {
        return null;
    }
}
