package no.dravivio.client.gui.table;

import java.util.ArrayList;
import java.util.Map;

import no.dravivio.common.AxxIterator;

/**
 * Persists the row changes of an AxxMultiPersistenceTableModel in batches. Each call returns an
 * iterator over one result per row, in the order of the rows given.
 */
public interface AxxMultiTableRowListener {

    AxxIterator createRows(ArrayList rows) throws Exception;

    void rowReplaced(Map oldRow, Map newRow);

    AxxIterator deleteRows(ArrayList rows) throws Exception;

    AxxIterator setRows(ArrayList rows, ArrayList attributes) throws Exception;
}
