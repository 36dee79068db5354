package no.dravivio.client.gui.newxc;

import javax.swing.table.DefaultTableCellRenderer;

import no.dravivio.common.val.AxxEnum;

/**
 * Renders the SNCP status of a cross connect (which side is active) as a plain text: the label of
 * the enumeration value, nothing when there is no SNCP.
 */
public class SNCPStatusRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;

    protected void setValue(Object value) {
        if (value instanceof AxxEnum) {
            setText(((AxxEnum) value).getLabel());
        } else {
            setText(value != null ? value.toString() : "");
        }
    }
}
