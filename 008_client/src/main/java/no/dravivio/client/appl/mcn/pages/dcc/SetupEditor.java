/*
 * Edits a Setup cell. LAPD setups use the inherited combo on the lapd value, IP setups a text
 * field typed as "ip / mask", and NONE setups get no editor.
 */
package no.dravivio.client.appl.mcn.pages.dcc;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import no.dravivio.client.gui.table.AxxComboTableCell;
import no.dravivio.client.gui.text.IPSubnetDocument;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.MOID;

public class SetupEditor extends AxxComboTableCell {
    private JTextField field = new JTextField();
    private Setup setup;

    public SetupEditor() {
        field.setBorder(editorBorder);
        field.setDocument(new IPSubnetDocument(field));
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        setup = (Setup) value;
        if (setup.type != Setup.NONE) {
            if (setup.type == Setup.LAPD) {
                return super.getTableCellEditorComponent(table, setup.lapd, isSelected, row, column);
            }
            field.setText(setup.toString());
            // Deferred to the event thread so the caret and selection are applied after this
            // method has returned the field.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    field.setCaretPosition(0);
                    field.selectAll();
                }
            });
            return field;
        }
        return null;
    }

    public Object getCellEditorValue() {
        if (setup.type == Setup.LAPD) {
            setup.lapd = super.getCellEditorValue();
        } else {
            String text = field.getText();
            int pos = text.indexOf('/');
            if (pos != -1) {
                String ip = text.substring(0, pos);
                String mask = text.substring(pos + 1);
                IPAddress tmpip = new IPAddress(ip.trim());
                IPAddress tmpsubnet = new IPAddress(mask.trim());
                if (tmpip.equals(setup.ip) && tmpsubnet.equals(setup.subnet)) {
                    return setup;
                } else {
                    setup.ip = tmpip;
                    setup.subnet = tmpsubnet;
                }
            }
        }
        return setup.clone();
    }

    public void setNe(MOID ne) {

    }
}
