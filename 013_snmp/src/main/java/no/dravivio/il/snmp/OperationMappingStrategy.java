package no.dravivio.il.snmp;

import java.util.Map;

/**
 * Strategy of an operation mapping (an &lt;operation name strategy&gt; element of the snmp
 * mapping): creates the entry from the element's fields and carries the operation out on the
 * network element.
 */
public interface OperationMappingStrategy {

    /**
     * @param beanMapping the mapping of the MBean the operation belongs to
     * @param operation the operation name
     * @param fields the child elements' attributes by tag name
     * @return the entry
     */
    OperationMappingEntry createEntry(SnmpBeanMapping beanMapping, String operation, Map fields);

    /**
     * @param params the operation's parameters
     * @param adapter the adapter of the network element
     * @param entry the entry of the operation
     * @return the operation's result
     */
    Object invoke(Object[] params, SnmpAdapter adapter, OperationMappingEntry entry);
}
