package no.dravivio.im.mgttable.loader;

import no.dravivio.common.AxxIterator;
import no.dravivio.im.mgttable.DynamicTransientTable;
import no.dravivio.mgt.MOID;

import org.apache.commons.collections.Closure;

/**
 * Fills a {@link DynamicTransientTable}: the rows of one table type for one source object,
 * computed when the table is read (not stored).
 */
public interface TransientTableDataLoader {

    /**
     * Prepares the loader for a table type and the object the table belongs to.
     *
     * @param type the table type, one the loader knows
     * @param source the object of the table (e.g. an NE or a port of it)
     * @throws IllegalArgumentException for a type the loader does not know
     */
    void init(String type, MOID source) throws IllegalArgumentException;

    /**
     * @param cols the columns wanted
     * @return the rows, AttributeLists with (at least) those columns
     */
    AxxIterator load(String[] cols);

    /**
     * @param loaderType the table type
     * @param table the table the rows go to
     * @return a closure run on every row (an AttributeList) before the table takes it, to add or
     *         correct values; null for none
     */
    Closure getClosure(String loaderType, DynamicTransientTable table);

    /**
     * @param type the table type
     * @param col a column
     * @return the class name of the column's values, null for a column the type does not have
     */
    String getColumnType(String type, String col);
}
