package no.dravivio.il.snmp.strategy;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.MappingStrategy;
import no.dravivio.il.snmp.strategy.idx.IndexMapper;

/**
 * Mapping of an attribute whose value is another MBean (a structured value): the OID read, the
 * MBean class of the value and the index mappers.
 */
public class ComplexScalarTypeEntry extends MappingEntry {

    private String snmpOid;
    private String className;
    private IndexMapper[] mappers;

    public ComplexScalarTypeEntry(String mbean, String attribute, String snmpOid, String className,
                                  IndexMapper[] mappers, MappingStrategy strategy) {
        super(mbean, attribute, strategy);
        this.snmpOid = snmpOid;
        this.className = className;
        this.mappers = mappers;
    }

    public String getSnmpOid() {
        return snmpOid;
    }

    /**
     * @return the MBean class of the value
     */
    public String getClassName() {
        return className;
    }

    public IndexMapper[] getMappers() {
        return mappers;
    }
}
