package no.dravivio.il.snmp.strategy;

import no.dravivio.il.snmp.MappingStrategy;

/**
 * A table mapping whose rows are picked by the value of a filter column; the index columns name
 * the columns whose values make the row index.
 */
public class ComplexFilteredTableEntry extends ComplexTableEntry {

    private String filterColumnName;
    private String indexColumnName;

    public ComplexFilteredTableEntry(String mbean, String attribute, String snmpOid, String oidName,
                                     String className, boolean parentIndex, String filterColumnName,
                                     String indexColumnName, MappingStrategy strategy) {
        super(mbean, attribute, snmpOid, oidName, className, parentIndex, strategy);
        this.filterColumnName = filterColumnName;
        this.indexColumnName = indexColumnName;
    }

    public String getFilterColumnName() {
        return filterColumnName;
    }

    /**
     * @return the index column, or several separated by ","
     */
    public String getIndexColumnName() {
        return indexColumnName;
    }
}
