package no.dravivio.im.common.wfm;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * A model attribute holding a table whose rows can be added, edited and deleted in the workflow.
 */
public interface WFTable {

    /**
     * Adds a row; it gets an "Id".
     *
     * @return the id of the new row
     */
    MOID addRow(AttributeList newRow);

    /**
     * Changes the columns of a row: the list holds its "Id" and the changed columns.
     */
    void editRow(AttributeList editedRow);

    /**
     * Deletes a row.
     */
    void deleteRow(MOID rowId);

    /**
     * @param row a new row
     * @param seqNum the running number of the new row in this table
     * @return the id of a new row
     */
    MOID createRowId(AttributeList row, int seqNum);
}
