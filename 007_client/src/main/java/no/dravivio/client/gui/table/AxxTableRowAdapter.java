package no.dravivio.client.gui.table;

import java.util.Map;

/**
 * An AxxTableRowListener that keeps added rows as they are, does nothing on edits and lets every delete through; override what is
 * needed.
 */
public class AxxTableRowAdapter implements AxxTableRowListener {

    public Map createRow(Map row) throws Exception {
        return row;
    }

    public void rowReplaced(Map oldRow, Map newRow) throws Exception {
    }

    public boolean rowDeleted(Map row) throws Exception {
        return true;
    }

    public void setAttributes(Map row, Map attributes) throws Exception {
    }
}
