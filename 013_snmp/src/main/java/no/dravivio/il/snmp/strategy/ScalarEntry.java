package no.dravivio.il.snmp.strategy;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.MappingStrategy;

/**
 * Mapping of an attribute to a scalar MIB object (e.g. "sysName.0").
 */
public class ScalarEntry extends MappingEntry {

    private String snmpOid;

    public ScalarEntry(String attribute, String snmpOid, MappingStrategy strategy) {
        super(attribute, strategy);
        this.snmpOid = snmpOid;
    }

    public String getSnmpOid() {
        return snmpOid;
    }
}
