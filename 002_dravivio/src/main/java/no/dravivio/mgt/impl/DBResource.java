package no.dravivio.mgt.impl;

import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.AxxException;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.val.AxxValue;
import no.dravivio.il.db.MemoryDbAdapter;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeNotFoundException;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.InvalidAttributeValueException;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;

/**
 * The resource of the server's own MBeans (users, sessions, logs, ...), RID "DBResource". Their
 * attribute values are kept by a database adapter: the class named by the property
 * "DBResource.adapter" (default {@link no.dravivio.il.db.RdbmsAdapter}, which stores them in the
 * "mbeans" data source; {@link MemoryDbAdapter} keeps them in memory only). The MBeans stored by
 * an earlier run are made again when it starts. Its equipment type is "DEFAULT".
 */
public class DBResource extends AbstractManagedResource {
    private static final Logger log = Logger.getLogger();

    /** The RID of the database resource. */
    public static final RID DB_RID = new RID("DBResource");
    /** The equipment type of the database resource. */
    public static final String EQUIPMENT_TYPE = "DEFAULT";

    private MemoryDbAdapter adapter;

    public DBResource() {
        setRID(DB_RID);
        setEquipmentType(EQUIPMENT_TYPE);
        setUserLabel("DBResource");
    }

    public void init(Properties props, MBeanContainer cont) {
        super.init(props, cont);
        String adapterClass = getProperties().getProperty("DBResource.adapter", "no.dravivio.il.db.RdbmsAdapter");
        try {
            adapter = (MemoryDbAdapter) Class.forName(adapterClass).newInstance();
        } catch (Exception e) {
            throw new EnvironmentException("Cannot make the database adapter " + adapterClass, e);
        }
        adapter.setManagedResource(this);
    }

    public void startup() {
        try {
            adapter.open(getProperties());
        } catch (AxxException e) {
            log.error("Database adapter of " + getRID() + " failed to open; values are kept in memory only", e);
        }
        super.startup();
        // the container of its id includes its equipment type's constraints from the start, so a
        // client finds them under its id (MgtUtil.getConstraints, e.g. a PM monitor's type)
        getConstraintRepository();
        adapter.findMOIDs(new MOID(null, null, getRID()));
    }

    public void shutdown(boolean rollback) {
        super.shutdown(rollback);
        try {
            adapter.close();
        } catch (AxxException e) {
            log.warn("Failed closing the database adapter", e);
        }
    }

    public MemoryDbAdapter getAdapter() {
        return adapter;
    }

    public Object getAttribute(MOID moid, String attributeName, boolean rawAccess) throws SystemException {
        return adapter.getAttribute(moid, attributeName, rawAccess);
    }

    /**
     * @param attributeNames the attributes, or null for all of the MBean's class
     */
    public AttributeList getAttributes(MOID moid, String[] attributeNames, boolean rawAccess) throws SystemException {
        if (attributeNames == null) {
            attributeNames = getAttributeNames(moid);
        }
        AttributeList result = new AttributeList();
        for (int i = 0; i < attributeNames.length; i++) {
            result.add(new Attribute(attributeNames[i], adapter.getAttribute(moid, attributeNames[i], rawAccess)));
        }
        return result;
    }

    private String[] getAttributeNames(MOID moid) {
        MBeanInfo info = getMBeanContainer().getMBeanRepository().getMBeanInfo(moid);
        if (info == null) {
            return new String[0];
        }
        MBeanAttributeInfo[] atts = info.getAttributes();
        String[] names = new String[atts.length];
        for (int i = 0; i < atts.length; i++) {
            names[i] = atts[i].getName();
        }
        return names;
    }

    /**
     * A value (e.g. a role, an AxxStringEnum) of an attribute whose declared class holds only its
     * plain value (java.lang.String) is kept as the plain value. A value kept for an MBean made
     * again at the start is not overwritten by its onCreate: it is not a new MBean.
     */
    public void setAttribute(MOID moid, String attributeName, Object attributeValue) {
        if (adapter.isKept(moid, attributeName)) {
            return;
        }
        if (attributeValue instanceof AxxValue) {
            MBeanInfo info = getMBeanContainer().getMBeanRepository().getMBeanInfo(moid);
            MBeanAttributeInfo att = info == null ? null : info.getAttribute(attributeName);
            if (att != null && !att.holds(attributeValue)) {
                attributeValue = ((AxxValue) attributeValue).getValue();
            }
        }
        adapter.setAttribute(moid, attributeName, attributeValue);
    }

    public MOID addRow(MOID moid, AttributeList attributes, String rowClassname)
            throws AttributeNotFoundException, InvalidAttributeValueException {
        return adapter.addRow(moid, attributes, rowClassname);
    }

    public void deleteRow(MOID moid, String rowClassname) throws InstanceNotFoundException {
        adapter.deleteRow(moid, rowClassname);
    }

    /**
     * Creates an MBean of the class on this resource and sets its attributes.
     *
     * @param context the object id, or null for a new one
     */
    public MOID create(String classname, String context, AttributeList attrs) {
        MOID moid;
        try {
            Mo mo = getContainerDB().create(new MOID(classname, context, getRID()));
            moid = mo.getId();
        } catch (OperationException e) {
            throw e;
        } catch (Exception e) {
            throw new OperationException("Failed creating " + classname + ": " + e.getMessage(), e);
        }
        if (attrs != null) {
            setAttributes(moid, attrs);
        }
        return moid;
    }

    public void delete(MOID moid) {
        getContainerDB().delete(moid);
    }
}
