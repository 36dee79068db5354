package no.dravivio.im.mgttable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.im.mgttable.loader.TransientTableDataLoader;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

import org.apache.commons.collections.Closure;

/**
 * A table whose rows are not stored but computed by a {@link TransientTableDataLoader} each time
 * the table is read: the rows of one table type (e.g. "xc_pp", "wan", "link" of FabricLoader) for
 * one source object. Each row is an AttributeList; the loader's closure for the type (if any) is
 * run on every row as it is read.
 */
public class DynamicTransientTable {

    private final TransientTableDataLoader loader;
    private final String type;
    private final MOID source;
    private final String[] columns;
    private boolean initialized;

    /**
     * @param loader the loader of the rows
     * @param type the table type, passed to the loader
     * @param source the object of the table
     * @param columns the columns of the table
     */
    public DynamicTransientTable(TransientTableDataLoader loader, String type, MOID source, String[] columns) {
        if (loader == null || type == null) {
            throw new IllegalArgumentException("loader and type are needed");
        }
        this.loader = loader;
        this.type = type;
        this.source = source;
        this.columns = columns == null ? new String[0] : columns.clone();
    }

    public String getType() {
        return type;
    }

    public MOID getSource() {
        return source;
    }

    /**
     * @return a copy of the column names
     */
    public String[] getColumns() {
        return columns.clone();
    }

    /**
     * @return the class name of a column's values (from the loader), null for an unknown column
     */
    public String getColumnType(String column) {
        return loader.getColumnType(type, column);
    }

    /**
     * @return the class names of the values of all columns, in column order
     */
    public String[] getColumnTypes() {
        String[] rc = new String[columns.length];
        for (int i = 0; i < columns.length; i++) {
            rc[i] = getColumnType(columns[i]);
        }
        return rc;
    }

    private synchronized void ensureInitialized() {
        if (!initialized) {
            loader.init(type, source);
            initialized = true;
        }
    }

    /**
     * Reads the table anew. The caller closes the iterator.
     *
     * @return the rows (AttributeLists), with the loader's closure applied
     */
    public AxxIterator iterator() {
        ensureInitialized();
        AxxIterator it = loader.load(columns);
        Closure closure = loader.getClosure(type, this);
        return closure == null ? it : new AxxIteratorWrapper(it, closure);
    }

    /**
     * Reads the whole table anew.
     *
     * @return the rows
     */
    public List<AttributeList> getRows() {
        List<AttributeList> rows = new ArrayList<AttributeList>();
        AxxIterator it = iterator();
        try {
            while (it.hasNext()) {
                Object[] batch = it.next_n(Math.max(1, it.getPreferredBatchSize()));
                if (batch == null || batch.length == 0) {
                    break;
                }
                for (int i = 0; i < batch.length; i++) {
                    rows.add((AttributeList) batch[i]);
                }
            }
        } finally {
            it.close();
        }
        return Collections.unmodifiableList(rows);
    }

    public String toString() {
        return "DynamicTransientTable[" + type + ", " + source + "]";
    }
}
