package no.dravivio.client.gui.table;

import java.util.Map;

/**
 * Persists the row changes of an AxxPersistenceTableModel: it creates, replaces, deletes and
 * updates the objects behind the rows.
 */
public interface AxxTableRowListener {

    /**
     * Creates the object of an added row and returns the row as read back from it.
     */
    Map createRow(Map row) throws Exception;

    void rowReplaced(Map oldRow, Map newRow) throws Exception;

    /**
     * Deletes the object of a row; false keeps the row.
     */
    boolean rowDeleted(Map row) throws Exception;

    /**
     * Writes the changed attributes of a row.
     */
    void setAttributes(Map row, Map attributes) throws Exception;
}
