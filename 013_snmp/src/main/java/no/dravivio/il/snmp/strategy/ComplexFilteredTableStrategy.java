package no.dravivio.il.snmp.strategy;

import java.util.Map;
import java.util.Vector;

import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;

/**
 * A table strategy for tables whose rows are picked by a filter column. Besides the fields of
 * ComplexTableStrategy it reads &lt;refSnmpOID value="filter column"/&gt; and
 * &lt;indexColSnmp value="index column"/&gt;; its rows are those whose filter column holds the
 * parent index (e.g. the addresses of the interface after the ":" of the parent's object id).
 * Subclasses may give a row provider of their own.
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

    protected AxxMBTable.RowProvider getRowProvider(String rowClassname, String oidPrefix, String snmpOid,
                                                   String parentIndex, AxxIntConstraint rowsConstraint) {
        ComplexFilteredTableEntry entry = (ComplexFilteredTableEntry) mappingEntry;
        return new FilteredTableRowProvider(entry.getFilterColumnName(), entry.getIndexColumnName(), rowClassname,
                                            oidPrefix, snmpOid, parentIndex, rowsConstraint);
    }

    /** The rows whose filter column holds the parent index, each named by its index column. */
    public static class FilteredTableRowProvider extends ComplexTableStrategy.ComplexTableRowProvider {
        private String filterColumnName;
        private String indexColumnName;

        FilteredTableRowProvider(String filterColumnName, String indexColumnName, String rowClassname,
                                 String oidPrefix, String tableOid, String startIndex, AxxIntConstraint rowsConstraint) {
            super(rowClassname, oidPrefix, tableOid, startIndex, rowsConstraint);
            this.filterColumnName = filterColumnName;
            this.indexColumnName = indexColumnName;
        }

        public MOID[] getRows(ManagedResource mr) {
            SnmpResource resource = (SnmpResource) mr;
            String[] indexColumns = indexColumnName.split(",");
            String[] columns = new String[indexColumns.length + 1];
            for (int j = 0; j < indexColumns.length; j++) {
                columns[j] = indexColumns[j].trim();
            }
            columns[indexColumns.length] = filterColumnName;
            SnmpTable table = resource.getAdapter().getTable(tableOid, columns, -1, null);
            Vector rows = new Vector();
            for (int i = 0; i < table.getRowCount(); i++) {
                Object filterValue = table.getValueAt(i, indexColumns.length);
                if (filterValue != null && filterValue.toString().equals(startIndex)) {
                    StringBuffer index = new StringBuffer();
                    for (int j = 0; j < indexColumns.length; j++) {
                        if (j > 0) {
                            index.append(".");
                        }
                        index.append(table.getValueAt(i, j));
                    }
                    String id = (oidPrefix != null ? oidPrefix : tableOid) + ":" + index;
                    rows.add(new MOID(rowClassname, id, resource.getRID()));
                }
            }
            return (MOID[]) rows.toArray(new MOID[rows.size()]);
        }
    }
}
