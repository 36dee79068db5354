/*
 * Reads and writes MBean attributes through one ManagementServer kept in a static field, so every
 * manager subclass shares whichever server was last set or looked up. getManagementServer fills
 * that field lazily from the ServiceLocator when it finds it empty, and the static helpers go
 * through it, while the instance methods getAttributes and setAttributes read the field directly.
 * extractAttributes falls back to the names listed in an MBean's MBeanInfo when no attribute names
 * are given, and validateAttribute checks one attribute's presence, value and exact class.
 */
package no.dravivio.im.common.fabric;

import java.util.ArrayList;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.IntrospectionException;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.ReflectionException;
import no.dravivio.mgt.relation.RelationService;

/**
 * Base class for fabric managers. Gives access to the management server and
 * helpers for reading, comparing and validating MBean attributes.
 */
public abstract class AbstractFabricManager {
    protected static final RID dbRid = new RID("DBResource");

    private static ManagementServer ms = null;
    private RelationService relationService;
    private IEntityDomainManager fab;

    public AbstractFabricManager() {
    }

    /**
     * Turns a checked MBeanException from the server into an unchecked OperationException that
     * carries the target exception, so callers need no throws clause.
     */
    public AttributeList getAttributes(MOID moid,String[] attributes) {
        AttributeList rc=null;

        try {
            rc = ms.getAttributes(moid,attributes);
        } catch (MBeanException e) {
            throw new OperationException("Exception during getAttributes: "+e.getTargetException());
        }

        return rc;
    }

    /**
     * Sets the attributes in atts and returns their values as read back.
     */
    public AttributeList setAttributes(MOID moid, AttributeList atts) throws MBeanException {
        // Writes first and then reads the same names back, so the returned list shows the values
        // the MBean holds after the write, which may differ from what was sent.
        ms.setAttributes(moid, atts);
        return ms.getAttributes(moid, atts.getNames());
    }

    public void setManagementServer(ManagementServer ms) {
        // Assigns the static field, so calling this on any instance changes the server for all
        // managers and for the static helpers.
        AbstractFabricManager.ms = ms;
    }
    public static ManagementServer getManagementServer() {
        if ( null == ms ) {
            ms = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true);
        }
        return ms;
    }

    public IEntityDomainManager getFabric() {
        return fab;
    }

    public void setFabric(IEntityDomainManager fab) {
        this.fab = fab;
    }

    /**
     * Gives true only when value.compareTo reports equality with the attribute read from target; a
     * null attribute, a missing instance or a failing read all give false, and a failing read is
     * also logged as a warning.
     */
    public static boolean compareAttribute(MOID target, String attributeName, Comparable value) {
        boolean rc = false;
        ManagementServer ms = getManagementServer();
        try {
            Object attr = null;

            attr = ms.getAttribute(target, attributeName);

            if ( null != attr ) {
                rc = 0 == value.compareTo(attr);
            }
        } catch (InstanceNotFoundException infe) {
            rc = false;
        } catch (MBeanException e) {
            Logger.getLogger().warn("Exception occurred when comparing attribute '"+attributeName+"'"+" on "+target,e);
        }

        return rc;
    }

    public static AttributeList extractAttributes(MOID m, String[] select)
            throws OperationException, MBeanException {
        AttributeList rc = new AttributeList();

        // A null or empty select means all attributes: the names come from the MBeanInfo and the
        // method calls itself once with them, which then takes this branch; an MBean with no
        // attributes yields the empty list created above.
        if ( null != select && 0 != select.length ) {
            ManagementServer ms = getManagementServer();
            rc = ms.getAttributes(m,select);
        } else {
            select = getAttributes(m);
            if ( null != select && 0 != select.length ) {
                rc = extractAttributes(m,select);
            }
        }

        return rc;
    }

    /**
     * Names keep the order MBeanInfo lists them in; an MBean with attributes Name and State gives
     * {"Name","State"}.
     */
    public static String[] getAttributes(MOID m)
            throws InstanceNotFoundException, IntrospectionException, ReflectionException {
        String[] rc = null;

        ManagementServer ms = getManagementServer();

        ArrayList names = new ArrayList();

        MBeanInfo mbi;

        mbi = ms.getMBeanInfo(m);

        MBeanAttributeInfo[] attrs = mbi.getAttributes();

        for ( int i = 0; i < attrs.length; i++ ) {
            MBeanAttributeInfo info = attrs[i];

            names.add(info.getName());
        }

        rc = new String[names.size()];
        names.toArray(rc);

        return rc;
    }

    public RelationService getRelationService() {
        return relationService;
    }

    public void setRelationService(RelationService relationService) {
        this.relationService = relationService;
    }

    protected Object validateAttribute(AttributeList list, String name, Class clazz)
            throws IllegalArgumentException {
        Object rc = null;

        Attribute _att = list.getAttribute(name);

        if ( null == _att ) {
            throw new IllegalArgumentException("Attribute '"+name+"' cannot be null!");
        }

        rc = _att.getValue();

        if ( null == rc ) {
            throw new IllegalArgumentException("Value of attribute '"+name+"' cannot be null!");
        }

        // Classes are compared exactly, so a value of a subclass of clazz is rejected; a null
        // clazz skips the type check and only presence and a non-null value are required.
        if ( null != clazz && !rc.getClass().equals(clazz) ) {
            throw new IllegalArgumentException("Invalid class: "+rc.getClass().getName()+", expected "+clazz.getName());
        }

        return rc;
    }
}
