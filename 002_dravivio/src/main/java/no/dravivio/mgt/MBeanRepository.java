package no.dravivio.mgt;

import java.util.Set;

/**
 * The MBean classes known: their MBeanInfo and class hierarchy.
 */
public interface MBeanRepository {

    /**
     * The MBeanInfo of the class of the MBean, for its resource; null if unknown.
     */
    MBeanInfo getMBeanInfo(MOID moid) throws InstanceNotFoundException;

    MBeanInfo registerMBean(MBeanInfo info) throws NotCompliantMBeanException;

    MBeanInfo registerMBean(String className) throws ReflectionException, NotCompliantMBeanException,
            IntrospectionException;

    void unRegisterMBean(String className);

    /**
     * The names of the classes below the class.
     */
    Set<String> getDescendants(String className);

    Set<String> getDescendants(MOID moid);

    /**
     * The names of the classes above the class.
     */
    Set<String> getAncestors(String className);

    Set<String> getAncestors(MOID moid);

    /**
     * True if the MBean's class is the class or below it.
     */
    boolean isInstanceOf(MOID moid, String className);
}
