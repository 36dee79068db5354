package no.dravivio.mgt;

import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.val.AxxIntConstraint;

/**
 * A table MBean: its rows are MBeans of the row class. The iterators give each row as a
 * {@link MoAttributeList} holding the attributes asked for.
 */
public interface AxxMBTableMBean extends Mo {

    MOID[] getRows();

    /**
     * @param fields the attributes of each row, null for all
     */
    AxxIterator getRowIterator(String[] fields);

    /**
     * The same as {@link #getRowIterator(String[])}.
     */
    AxxIterator getAttributes(String[] fields);

    MOID addRow(AttributeList attributes) throws MBeanException, OperationException;

    AxxIterator addRows(AttributeList[] rows) throws MBeanException, OperationException;

    void deleteRow(MOID row) throws MBeanException, OperationException;

    AxxIterator deleteRows(MOIDList rows) throws MBeanException, OperationException;

    AxxIterator editRows(MoAttributeList[] rows) throws MBeanException, OperationException;

    /**
     * Deletes all rows.
     */
    void clear() throws MBeanException, OperationException;

    /**
     * How many rows to fetch at a time.
     */
    int getBatchSize();

    /**
     * Bit 1: rows may be added, bit 2: rows may be deleted.
     */
    int getAccess();

    String getRowClassname();

    /**
     * How many rows the table may have, or null.
     */
    AxxIntConstraint getRowsConstraint();

    /**
     * The default values of the row attributes, by name.
     */
    Map getDefaultValues();
}
