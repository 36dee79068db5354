package no.dravivio.il.snmp.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import no.dravivio.common.AbstractAxxIterator;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.SnmpTableIterator;

/**
 * Iterator over what the SNMP cache holds: either the ids of cached entries (from
 * SNMPCache.getCachedEntries), or the rows of a table read through the cache, handed out in
 * batches like an adapter's table iterator.
 */
public class CachedSNMPIterator extends AbstractAxxIterator implements SnmpTableIterator {

    private final SNMPCache cache;
    private final SNMPCacheFilter filter;
    private final SnmpTable table;
    private final List ids;
    private int pos = 0;

    /**
     * Iterates the rows of the table; its index table gives the row indexes.
     */
    public CachedSNMPIterator(SNMPCache cache, SNMPCacheFilter filter, SnmpTable table) {
        this.cache = cache;
        this.filter = filter;
        this.table = table;
        this.ids = null;
    }

    /**
     * Iterates entry ids.
     */
    public CachedSNMPIterator(SNMPCache cache, SNMPCacheFilter filter, List ids) {
        this.cache = cache;
        this.filter = filter;
        this.table = null;
        this.ids = ids;
    }

    public SNMPCacheFilter getFilter() {
        return filter;
    }

    private int total() {
        return (ids != null) ? ids.size() : (table == null ? 0 : table.getRowCount());
    }

    public boolean hasNext() {
        return pos < total();
    }

    /**
     * @return the number of ids or rows not yet handed out
     */
    public int size() {
        return total() - pos;
    }

    /**
     * @return the next entry id, or in table mode a table of the next row
     */
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        if (ids != null) {
            return ids.get(pos++);
        }
        return next_n_table(1);
    }

    /**
     * @return the next ids, or in table mode one single-row table per row
     */
    public Object[] next_n(int n) {
        List batch = new ArrayList();
        if (ids != null) {
            while (batch.size() < n && hasNext()) {
                batch.add(ids.get(pos++));
            }
            return batch.toArray();
        }
        SnmpTable rows = next_n_table(n);
        for (int r = 0; rows != null && r < rows.getRowCount(); r++) {
            SnmpTable one = new SnmpTable(rows.getColumnNames());
            for (int c = 0; c < rows.getColumnCount(); c++) {
                one.setValueAt(0, c, rows.getValueAt(r, c));
            }
            batch.add(one);
        }
        return batch.toArray();
    }

    /**
     * @return the next rows with their index table, or null when none are left or the iterator
     *         holds ids
     */
    public SnmpTable next_n_table(int num) {
        if (table == null || !hasNext()) {
            return null;
        }
        SnmpTable rows = new SnmpTable(table.getColumnNames());
        SnmpTable index = table.getIndexTable();
        SnmpTable rowIndex = new SnmpTable();
        rowIndex.addColumn((index != null && index.getColumnCount() > 0) ? index.getColumnName(0) : "Index");
        int r = 0;
        while (r < num && hasNext()) {
            for (int c = 0; c < table.getColumnCount(); c++) {
                rows.setValueAt(r, c, table.getValueAt(pos, c));
            }
            if (index != null && pos < index.getRowCount()) {
                rowIndex.setValueAt(r, 0, index.getValueAt(pos, 0));
            }
            r++;
            pos++;
        }
        rows.setIndexTable(rowIndex);
        return rows;
    }

    public int getPreferredBatchSize() {
        return 10;
    }

    public void close() {
        pos = total();
    }
}
