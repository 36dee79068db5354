package no.dravivio.mgt.impl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanOperationInfo;
import no.dravivio.mgt.NotCompliantMBeanException;

/**
 * Builds the MBeanInfo of a standard MBean from its management interface, the interface named
 * after the class with "MBean" appended: getX/isX make readable attributes, setX writable ones,
 * every other method an operation.
 */
public class Introspector {

    /**
     * @throws NotCompliantMBeanException if the class cannot be made (abstract, an interface, no
     *                                     public constructor) or has no management interface
     */
    public void testCompliance(Class beanClass) throws NotCompliantMBeanException {
        String name = beanClass.getName();
        if (beanClass.isInterface() || Modifier.isAbstract(beanClass.getModifiers())) {
            throw new NotCompliantMBeanException(name + " is abstract or an interface");
        }
        if (beanClass.getConstructors().length == 0) {
            throw new NotCompliantMBeanException(name + " has no public constructor");
        }
        if (findManagementInterface(beanClass) == null) {
            throw new NotCompliantMBeanException(name + " does not implement " + name + "MBean");
        }
    }

    /**
     * @return the MBeanInfo of the class, or null when it has no management interface
     */
    public MBeanInfo introspect(Class beanClass) {
        Class intf = findManagementInterface(beanClass);
        return intf == null ? null : introspectInterface(intf, beanClass.getName());
    }

    /**
     * The interface "&lt;class&gt;MBean" of the class or of the first superclass that has one.
     */
    private static Class findManagementInterface(Class beanClass) {
        for (Class c = beanClass; c != null; c = c.getSuperclass()) {
            String wanted = c.getName() + "MBean";
            Class[] intfs = c.getInterfaces();
            for (int i = 0; i < intfs.length; i++) {
                if (intfs[i].getName().equals(wanted)) {
                    return intfs[i];
                }
            }
        }
        return null;
    }

    /**
     * @param intf      the management interface
     * @param className the class the information is for
     * @return the MBeanInfo of the interface's attributes and operations
     */
    public MBeanInfo introspectInterface(Class intf, String className) {
        Map<String, Object[]> atts = new LinkedHashMap<String, Object[]>();
        List<MBeanOperationInfo> ops = new ArrayList<MBeanOperationInfo>();
        Method[] methods = intf.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            String name = m.getName();
            Class[] params = m.getParameterTypes();
            Class ret = m.getReturnType();
            if (name.startsWith("get") && name.length() > 3 && params.length == 0 && ret != Void.TYPE) {
                attribute(atts, name.substring(3), ret, true, false, false);
            } else if (name.startsWith("is") && name.length() > 2 && params.length == 0
                    && (ret == Boolean.TYPE || ret == Boolean.class)) {
                attribute(atts, name.substring(2), ret, true, false, true);
            } else if (name.startsWith("set") && name.length() > 3 && params.length == 1 && ret == Void.TYPE) {
                attribute(atts, name.substring(3), params[0], false, true, false);
            } else {
                ops.add(new MBeanOperationInfo(m, name));
            }
        }
        List<MBeanAttributeInfo> attInfos = new ArrayList<MBeanAttributeInfo>();
        for (Map.Entry<String, Object[]> e : atts.entrySet()) {
            Object[] a = e.getValue();
            attInfos.add(new MBeanAttributeInfo(e.getKey(), ((Class) a[0]).getName(), e.getKey(),
                    ((Boolean) a[1]).booleanValue(), ((Boolean) a[2]).booleanValue(), ((Boolean) a[3]).booleanValue()));
        }
        return new MBeanInfo(className, className, attInfos.toArray(new MBeanAttributeInfo[attInfos.size()]), null,
                ops.toArray(new MBeanOperationInfo[ops.size()]), null);
    }

    /**
     * Records one side (getter or setter) of an attribute: {type, readable, writable, isIs}.
     */
    private static void attribute(Map<String, Object[]> atts, String name, Class type, boolean read, boolean write, boolean is) {
        Object[] a = atts.get(name);
        if (a == null) {
            atts.put(name, new Object[] {type, Boolean.valueOf(read), Boolean.valueOf(write), Boolean.valueOf(is)});
        } else {
            a[1] = Boolean.valueOf(((Boolean) a[1]).booleanValue() || read);
            a[2] = Boolean.valueOf(((Boolean) a[2]).booleanValue() || write);
            a[3] = Boolean.valueOf(((Boolean) a[3]).booleanValue() || is);
        }
    }
}
