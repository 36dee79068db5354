package no.dravivio.mgt;

/**
 * An MBean that tells its own attributes and operations (its MBeanInfo) and gives access to them
 * by name.
 */
public interface DynamicMBean extends MBean {

    MBeanInfo getMBeanInfo();

    Object getAttribute(String attribute) throws MBeanException;

    AttributeList getAttributes(String[] attributes);

    void setAttribute(Attribute attribute) throws MBeanException;

    /**
     * @return the attributes that were set
     */
    AttributeList setAttributes(AttributeList attributes) throws MBeanException;

    Object invoke(String operation, Object[] params, String[] signature) throws MBeanException;
}
