/*
 * Picks cell editors for a WAN cross-connect table, reusing the editor maps and constraints of an
 * existing CustomEditor. Only columns "B" and "InternalTp" are handled here: while the row has no
 * user data they get the editor registered for the value's class, and once it has user data they
 * get none. Every other column follows the superclass.
 */
package no.dravivio.client.appl.xc.wan;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import no.dravivio.client.gui.newxc.XcTableModel;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.CustomEditor;

public class WANCustomEditor extends CustomEditor {

    public WANCustomEditor(AxxTable table, CustomEditor ce) {
        super(table);
        this.classEditors = (HashMap) ce.getClassEditors();
        this.idEditors = (HashMap) ce.getIdEditors();
        this.constraints = ce.getConstraints();
    }

    public TableCellEditor getEditor(JTable t, Object value, int row, int col) {
        XcTableModel m = (XcTableModel) t.getModel();
        Map xc = m.getRow(row);
        String id = t.getColumnName(col);
        if (id.equals("B") || id.equals("InternalTp")) {
            // Null user data is the same test that WANTableModel.isCellEditable and save use to
            // mark a row not yet stored, so the editor and the model agree on which cells open.
            if (m.getUserData(xc) == null) {
                return (TableCellEditor) classEditors.get(value.getClass());
            } else {
                return null;
            }
        } else {
            return super.getEditor(t, value, row, col);
        }
    }
}
