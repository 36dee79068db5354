/*
 * Shows an IfIndex with a port icon chosen by its numeric type, both in table cells and as a
 * read-only form component, reusing the label inherited from AxxTableStringCell. For tables, the
 * icon is set on that label before the superclass fills in the text and colours.
 */
package no.dravivio.client.gui.renderers;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;

import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.IFormRenderer;
import no.dravivio.client.gui.table.AxxTableStringCell;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.im.common.IfIndex;

public class IfIndexRenderer extends AxxTableStringCell implements IFormRenderer {
    private static Icon lan =ResourceService.getInstance().getImage("hw/Port.gif");
    private static Icon unk = ResourceService.getInstance().getImage("hw/Port_unknown.gif");
    private static Icon wan = ResourceService.getInstance().getImage("hw/WANPort.gif");
    private static Icon lnk =ResourceService.getInstance().getImage("hw/Link.gif");

    private JLabel icon;

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        label.setIcon(getIcon(value));
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }

    /**
     * Maps type 4 to lnk, 2 to wan, 0 to unk, and every other type to lan. Values that are not an
     * IfIndex, including null, get no icon.
     */
    private Icon getIcon(Object value) {
        Icon i = null;
        if (value instanceof IfIndex) {
            int t = ((IfIndex)value).getType();
            if (t==4)
                i = lnk;
            else if (t==2)
                i = wan;
            else if (t==0)
                i = unk;
            else
                i = lan;
        }
        return i;
    }

    //*** IFormRenderer ***
    public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value) {
        label.setIcon(getIcon(value));
        // Null shows as empty text; anything else shows its toString().
        label.setText(value != null ? value.toString() : "");
        return label;
    }
}
