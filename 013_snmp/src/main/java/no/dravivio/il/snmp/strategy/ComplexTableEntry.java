package no.dravivio.il.snmp.strategy;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.MappingStrategy;

/**
 * Mapping of a table attribute: the OID of the SNMP table entry, the MBean class of its rows and
 * whether the rows are indexed under the owning MBean's index.
 */
public class ComplexTableEntry extends MappingEntry {

    private String snmpOid;
    private String oidName;
    private String className;
    private boolean parentIndex;

    public ComplexTableEntry(String mbean, String attribute, String snmpOid, String oidName, String className,
                             boolean parentIndex, MappingStrategy strategy) {
        super(mbean, attribute, strategy);
        this.snmpOid = snmpOid;
        this.oidName = oidName;
        this.className = className;
        this.parentIndex = parentIndex;
    }

    public String getSnmpOid() {
        return snmpOid;
    }

    /**
     * @return the name of the table OID, as configured by "oidName", or null
     */
    public String getOidName() {
        return oidName;
    }

    /**
     * @return the MBean class of the rows
     */
    public String getClassName() {
        return className;
    }

    public boolean hasParentIndex() {
        return parentIndex;
    }

    /**
     * @return the part of the row object ids before ":" and the row index: the context (if any)
     *         followed by the table OID
     */
    public String getOidPrefix() {
        String ctx = getContext();
        return (ctx == null) ? snmpOid : ctx + snmpOid;
    }
}
