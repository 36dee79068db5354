package no.dravivio.il.snmp;

import java.util.Map;

import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;

/**
 * Strategy interface for mapping strategies.
 */
public interface MappingStrategy {
    
    /**
     * MappingEntry passes its supressError argument through as noTableOid or suppressError.
     * SnmpBeanMapping.getOid calls getOID with a null bean, a null attribute and a null adapter
     * and with the flag set, so implementations must accept those nulls.
     */
    String getOID(MOID bean, String attribute, MappingEntry mappingEntry, boolean noTableOid, SnmpAdapter adapter);

    /**
     * Creates a MappingEntry.
     * @param mbean         The name of the mbean.
     * @param attribute     The name of the attribute.
     * @return An instanceof class that implements MappingEntry.
     */
    MappingEntry createEntry(String mbean, String attribute, Map config);

    /**
     * Gets the value for an oid.
     * @param bean          The name of the mbean.
     * @param attribute     The name of the attribute.
     * @param mappingEntry  The MappingEntry this attribute belongs to.
     */
    Object get(MOID bean, String attribute, MappingEntry mappingEntry, boolean noTableOid, SnmpAdapter adapter);

    /**
     * Sets the attribute value for a oid.
     * @param bean          The name of the mbean.
     * @param attribute     The name of the attribute.
     * @param mappingEntry  The MappingEntry this attribute belongs to.
     * @param value         The value that needs to be set.
     * @throws AttributeOperationException
     */
    void set(MOID bean, String attribute, MappingEntry mappingEntry, SnmpAdapter adapter, Object value, boolean noTableOid) throws AttributeOperationException;

    /**
     * Gets an instance of class that implements ValueOrOid
     * @param bean          The name of the mbean.
     * @param attribute     The name of the (optional) attribute.
     * @param mappingEntry  The MappingEntry this attribute belongs to.
     */
    ValueOrOid getValueOrOid(MOID bean, String attribute, MappingEntry mappingEntry, boolean suppressError, SnmpAdapter adapter);
    
}
