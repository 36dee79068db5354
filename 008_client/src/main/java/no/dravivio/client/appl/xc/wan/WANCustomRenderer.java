/*
 * Renders WAN cross-connect table cells like the CustomRenderer it is built from, sharing that
 * renderer's maps and constraints, and then recolours some cells. In a row that is not among the
 * model's edited rows and whose "B" value is null or empty, nine listed columns get the
 * UNMAPPED_COLOR foreground. Selected cells keep the superclass colours.
 */
package no.dravivio.client.appl.xc.wan;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;

import no.dravivio.client.gui.newxc.AbstractXcClient;
import no.dravivio.client.gui.newxc.XcTableModel;
import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.CustomRenderer;
import no.dravivio.im.common.SPContainerId;

public class WANCustomRenderer extends CustomRenderer {
    public WANCustomRenderer(CustomRenderer cr) {
        super((AxxTable)cr.getTable());
        this.classRenderers = (HashMap) cr.getClassRenderers();
        this.idRenderers = (HashMap) cr.getIdRenderers();
        this.constraints = cr.getConstraints();        
    }

    public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
        // The superclass builds the component first, and only its foreground is changed
        // afterwards.
        Component res = super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, col);
        if (!isSelected) {
            XcTableModel m = (XcTableModel) t.getModel();
            Map xc = m.getRow(row);
            String id = t.getColumnName(col);
            // A non-null "B" must be an SPContainerId. Example: in an untouched row with an empty
            // "B", Description is drawn in UNMAPPED_COLOR; once the row map becomes a key in
            // getEditedRows(), the recolouring is skipped.
            if ((m.getEditedRows().get(xc) == null) && ((xc.get("B") == null) || (((SPContainerId)xc.get("B")).isEmpty()))) {
                if (id.equals("B") || id.equals("Protection") || id.equals("Description") || id.equals("ProtectedTp") ||
                    id.equals("AdminStatus") || id.equals("OperStatus") || id.equals("InternalTp") ||
                    id.equals("LcasChannelStatus") || id.equals("AdminCapacity")) {
                    res.setForeground(AbstractXcClient.UNMAPPED_COLOR);
                }
            }
        }
        return res;
    }
}
