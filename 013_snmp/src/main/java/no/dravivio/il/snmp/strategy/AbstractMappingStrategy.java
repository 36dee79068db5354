package no.dravivio.il.snmp.strategy;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.MappingStrategy;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.ValueOrOid;
import no.dravivio.mgt.MOID;

/**
 * Base of the attribute mapping strategies. An attribute whose getOID gives an OID is read from
 * the network element by that OID (in one request together with the other attributes asked
 * for); an attribute without an OID gets its value from get. A table attribute
 * ({@link ComplexTableStrategy}) always gets its value from get: its OID names the NE table of
 * the rows, the value is the table MBean.
 */
public abstract class AbstractMappingStrategy implements MappingStrategy {

    public ValueOrOid getValueOrOid(MOID bean, String attribute, MappingEntry mappingEntry, boolean suppressError,
                                    SnmpAdapter adapter) {
        String oid = (this instanceof ComplexTableStrategy) ? null
                : getOID(bean, attribute, mappingEntry, suppressError, adapter);
        if (oid != null) {
            return new ValueOrOid(ValueOrOid.OID, oid);
        }
        return new ValueOrOid(ValueOrOid.VALUE, get(bean, attribute, mappingEntry, suppressError, adapter));
    }
}
