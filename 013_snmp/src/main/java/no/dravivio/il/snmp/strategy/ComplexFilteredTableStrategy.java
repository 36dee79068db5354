package no.dravivio.il.snmp.strategy;

import java.util.Map;

import no.dravivio.il.snmp.MappingEntry;

/**
 * A table strategy for tables whose rows are picked by a filter column. Besides the fields of
 * ComplexTableStrategy it reads &lt;refSnmpOID value="filter column"/&gt; and
 * &lt;indexColSnmp value="index column[,index column...]"/&gt;; subclasses give the row
 * provider that applies the filter.
 */
public class ComplexFilteredTableStrategy extends ComplexTableStrategy {

    public MappingEntry createEntry(String mbean, String attribute, Map fields) {
        ComplexTableEntry table = (ComplexTableEntry) super.createEntry(mbean, attribute, fields);
        if (table == null) {
            return null;
        }
        String filterCol = readValue(fields, "refSnmpOID", "value", mbean, attribute, true);
        String indexCol = readValue(fields, "indexColSnmp", "value", mbean, attribute, true);
        if (filterCol == null || indexCol == null) {
            return null;
        }
        return new ComplexFilteredTableEntry(mbean, attribute, table.getSnmpOid(), table.getOidName(),
                                             table.getClassName(), table.hasParentIndex(), filterCol, indexCol, this);
    }
}
