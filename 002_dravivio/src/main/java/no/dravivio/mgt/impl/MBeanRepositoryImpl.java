package no.dravivio.mgt.impl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Set;

import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.config.ConfigContainer;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.common.feature.Feature;
import no.dravivio.mgt.DynamicMBean;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.IntrospectionException;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanRepository;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.NotCompliantMBeanException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.ReflectionException;
import no.dravivio.mgt.deploy.MBeanConfigContainer;

import org.apache.log4j.Category;

/**
 * This class is a wrapper around a {@link ConfigContainer} and will
 * extract MBeanInfo objects from it by asking the ConfigContainer
 * for one.
 */
public class MBeanRepositoryImpl implements MBeanRepository {
    private static Category cat = Category.getInstance("mgt.MBeanRepository");

    //Our introspector
    private Introspector introspector = new Introspector();

    //MBean container for getting resource based information. Used for fetching config type properties
    private MBeanContainer mbeanCont;

    //MBean config type manager. Used for configuration of the mbeans
    private ConfigTypeManager typemgr;

    //Default container
    private ConfigContainerImpl defaultContainer;

    /**
     * Leaves mbeanCont, typemgr and defaultContainer null. Only the two-argument constructor sets
     * them, and most methods rely on them.
     */
    public MBeanRepositoryImpl() {}

    /**
     * @param mbeanCont An MBeanContainer used for fetching resource specific MBean information
     * @param confmgr   The config manager providing the mbeans type manager
     */
    public MBeanRepositoryImpl(MBeanContainer mbeanCont, ConfigManager confmgr) {
        this();
        this.mbeanCont = mbeanCont;
        this.typemgr = confmgr.getTypeManager("mbeans");
        // The DEFAULT container serves MOIDs that have no equipment-specific container, and
        // receives everything passed to registerMBean.
        this.defaultContainer = (ConfigContainerImpl) typemgr.getContainer("DEFAULT", true);
    }

    /**
     * Returns the MBeanInfo for the given bean. Calls getContainer to find the equipment specific
     * container, or the default one if the moid has no equipment specific container.
     *
     * If no info is found null will be returned!
     *
     * @param moid The moid of the bean to get information about
     */
    public MBeanInfo getMBeanInfo(MOID moid) throws InstanceNotFoundException {

        // The container must be a ConfigContainerImpl, or this cast throws ClassCastException.
        ConfigContainerImpl cont = (ConfigContainerImpl) getContainer(moid);

        String beanClassname = moid.getClassname();

        //Check if we have a bean info for the given class in the repository
        MBeanInfo beanInfo = (MBeanInfo) cont.get(beanClassname);

        // Lazy fill: a class name listed in the container with a null value is introspected once
        // and the result stored. A name not listed at all is never introspected, and null is
        // returned.
        if (beanInfo == null && cont.containsKey(beanClassname)) {
            //Get bean info utilising introspection and add
            //to the container
            beanInfo = getMBeanInfo(beanClassname);

            if (beanInfo != null) {
                cont.add(beanClassname, beanInfo);
            }
        }

        //Hack alert!! Dynamic property depending on current profile to enable/disable business rules.
        //If the configuration property businessrules is set and the default resource has no such
        //feature yet, a feature with the given state is added.
        String key = "businessrules";
        // Runs on every call, whether or not info was found. Any case of "true" enables the
        // feature and any other value disables it. The feature is added only if the resource from
        // getMResource(null) has none with this key, so a later change of the property does not
        // alter an existing feature.
        String brProp = ApplicationRunner.getCurrentProfile().getProperty(key);
        if (brProp != null) {
            boolean enabled = brProp.equalsIgnoreCase("true");
            if ((mbeanCont.getMResource(null).getFeatures(false).getFeature(key) == null)) {
                Feature feature = new Feature(key, "1.0", "Toggle business rules for debugging");
                feature.setEnabled(enabled);
                feature.setLocked(false);

                mbeanCont.getMResource(null).addFeature(feature);
            }
        }

        return beanInfo;
    }

    /**
     * @see MBeanRepository#registerMBean(no.dravivio.mgt.MBeanInfo)
     *      Adds the given MBeanInfo to the default container
     */
    public MBeanInfo registerMBean(MBeanInfo beanInfo) throws NotCompliantMBeanException {

        String beanClassname = beanInfo.getClassName();
        // Always the default container, whatever equipment the bean belongs to.
        cat.warn("Adding bean info to default container: " + beanClassname);

        //Add this profile to the repository.
        defaultContainer.add(beanClassname, beanInfo);

        return beanInfo;
    }

    /**
     * @param className The className of the bean that sohuld be registered
     * @return The generated MBeanInfo
     * @throws NotCompliantMBeanException if mbean is not compliant
     * @throws ReflectionException        if the class is not found or otherwise unloadable
     * @throws IntrospectionException
     */
    public MBeanInfo registerMBean(String className) throws NotCompliantMBeanException, ReflectionException, IntrospectionException {
        MBeanInfo info = null;

        try {
            Class beanClass = Class.forName(className);
            info = getMBeanInfo(beanClass);
            if (info == null) {
                throw new NotCompliantMBeanException("Unable to gather info about MBean " + className);
            }
            registerMBean(info);
        } catch (ClassNotFoundException ex) {
            throw new ReflectionException(ex);
        }

        return info;
    }

    /**
     * @param className The name og the bean to unregister
     */
    public void unRegisterMBean(String className) {

        //Check if the class exists
        try {
            // A class name that cannot be loaded is left in the container. Only loadable names are
            // removed.
            Class.forName(className);
        } catch (ClassNotFoundException ex) {
            return;
        }

        cat.warn("Removing mbean info from default container: " + className);
        defaultContainer.remove(className);
        return;
    }

    private ConfigContainer getContainer(MOID moid) {
        Object o = null;
        RID rid = moid.getResourceId();
        // An equipment container is used only when the MOID has a resource id, that resource is
        // known and it reports an equipment type. The version may be null.
        if (rid != null) {
            ManagedResource resource = mbeanCont.getMResource(rid);
            if (resource != null) {
                String eqtype = resource.getEquipmentType();
                String eqver = resource.getEquipmentTypeVersion();
                if (eqtype != null) {
                    o = typemgr.getContainer(eqtype, eqver, true);
                }
            }
        }

        //No equipment specific container found, return default container
        if (o == null) {
            o = defaultContainer;
        }

        return (ConfigContainer) o;
    }


    /**
     * Get MbeanInfo for the bean with the given class name. Returns null if not known
     *
     * @param beanClassname
     * @return MBeanInfo
     * @throws NotCompliantMBeanException
     */
    private MBeanInfo getMBeanInfo(String beanClassname) throws NotCompliantMBeanException {
        MBeanInfo info;
        try {
            Class beanClass = Class.forName(beanClassname);
            info = getMBeanInfo(beanClass);
        } catch (ClassNotFoundException cnfe) {
            //Ok, try to look for classname + MBean
            try {
                Class beanInterface = Class.forName(beanClassname + "MBean");
                info = introspector.introspectInterface(beanInterface, beanClassname);
            } catch (ClassNotFoundException cnfe2) {
                info = null;
            }
        }

        return info;
    }


    /**
     * Get MbeanInfo for the given bean class.
     */
    private MBeanInfo getMBeanInfo(Class beanClass) throws NotCompliantMBeanException {
        String className = beanClass.getName();
        MBeanInfo realInfo;

        // Dynamic beans describe themselves and may yield null here. Standard beans go through the
        // introspector, and a null result becomes NotCompliantMBeanException, so that branch never
        // returns null.
        if (DynamicMBean.class.isAssignableFrom(beanClass)) {
            String getInfoMethodName = "_getBeanInfo";
            try {

                //The _getBeanInfo method must be public static with
                //return type MBeanInfo
                Method getInfoMethod = beanClass.getMethod(getInfoMethodName);
                // getMethod finds only public methods, so public is already given. The method must
                // also be static and declare exactly MBeanInfo as return type, so a subtype is
                // rejected. invoke with a null target works only because the method is static.
                if (Modifier.isStatic(getInfoMethod.getModifiers()) && getInfoMethod.getReturnType().equals(MBeanInfo.class)) {
                    realInfo = (MBeanInfo) getInfoMethod.invoke(null, (Object[]) null);
                } else {
                    cat.warn("Class " + className + " contains " + getInfoMethodName + " but is not public" +
                            " static with correct return type (MBeanInfo)");
                    realInfo = null;
                }
            } catch (NoSuchMethodException nsme) {
                //The given class did not have the _getBeanInfoMethod. Fall back to
                //loading the class with the word MBean appended
                String intfClassname = beanClass.getName() + "MBean";
                try {
                    Class intfClass = Class.forName(intfClassname);
                    realInfo = introspector.introspectInterface(intfClass, beanClass.getName());
                } catch (ClassNotFoundException cnfe) {
                    realInfo = null;
                }
            } catch (Exception e) {
                //Something unknown happened trying to retrieve the bean info for
                //the given class
                cat.warn("Failed invoking " + className + "." + getInfoMethodName, e);
                realInfo = null;
            }
        } else {
            //Check this mbean for compliance
            introspector.testCompliance(beanClass);
            realInfo = introspector.introspect(beanClass);

            if (realInfo == null) {
                String msg = "Unable to gather info about MBean " + className;
                cat.warn(msg);
                throw new NotCompliantMBeanException(msg);
            }
        }

        return realInfo;
    }

    /**
     * Lookup Default config container for possible hierarchies and return
     * a set of all descendants for the given classname.
     *
     * @param classname
     * @return A set of Strings (names of all descendants), empty if the default container has no hierarchy
     */
    public Set getDescendants(String classname) {
        Set result;
        // Only a default container that is an MBeanConfigContainer knows a hierarchy. Otherwise an
        // immutable empty set is returned, and callers must not add to it.
        if (defaultContainer instanceof MBeanConfigContainer) {
            MBeanConfigContainer mbeanCont = (MBeanConfigContainer) defaultContainer;
            result = mbeanCont.getDescendants(classname);
        } else {
            result = Collections.EMPTY_SET;
        }
        return result;
    }

    /**
     * Return a set of all descendants for the given MOID. If there is a resourceid for
     * the MOID the lookup is made in the container of that resource.
     *
     * @param parent Parent MOID to get descendant set for
     * @return Set of descendant classnames
     */
    public Set getDescendants(MOID parent) {
        RID rid = parent.getResourceId();
        if (rid == null) {
            return getDescendants(parent.getClassname());
        }

        // Unlike the class-name overload there is no empty-set fallback. Whatever container
        // getContainer returns, default included, must be an MBeanConfigContainer, or this cast
        // throws ClassCastException.
        MBeanConfigContainer c = (MBeanConfigContainer) this.getContainer(parent);
        return c.getDescendants(parent.getClassname());
    }

    /**
     * Lookup Default config container for possible hierarchies and return
     * a set of all ancestors for the given classname.
     *
     * @param classname
     * @return A set of Strings (names of all ancestors), empty if the default container has no hierarchy
     */
    public Set getAncestors(String classname) {
        Set result;
        if (defaultContainer instanceof MBeanConfigContainer) {
            MBeanConfigContainer mbeanCont = (MBeanConfigContainer) defaultContainer;
            result = mbeanCont.getAncestors(classname);
        } else {
            result = Collections.EMPTY_SET;
        }
        return result;
    }

    /**
     * Return a set of all ancestors for the given MOID. If there is a resourceid for
     * the MOID the lookup is made in the container of that resource.
     *
     * @param child The MOID to get ancestor set for
     * @return Set Set of ancestor classnames
     */
    public Set getAncestors(MOID child) {
        RID rid = child.getResourceId();
        if (rid == null) {
            return getAncestors(child.getClassname());
        }

        // Same rule as getDescendants(MOID): the container must be an MBeanConfigContainer, and
        // there is no empty-set fallback.
        MBeanConfigContainer c = (MBeanConfigContainer) this.getContainer(child);
        return c.getAncestors(child.getClassname());
    }

    /**
     * Checks if the given moid is the same type of bean as the classname it is checked
     * against. Looks in the ancestor list for the given class
     *
     * @param name      The moid to look for
     * @param className The classname to check the moid against
     * @return true if the moid's class or one of its ancestors matches the classname
     */
    public boolean isInstanceOf(MOID name, String className) {

        //If the classname of the MOID matches exactly, quickly return
        String moidClassname = name.getClassname();

        // An exact match answers without an ancestor lookup. A MOID with a null class name throws
        // NullPointerException here.
        if (moidClassname.equals(className)) {
            return true;
        }

        //Now run the ancestors of the given moid and see if there is a match
        Set ancestors = getAncestors(name);
        return (ancestors.contains(className));
    }
}
