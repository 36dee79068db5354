/*
 * Shows a fixed string of five echo characters instead of the cell value, as a hyperlink cell that
 * starts on a single click.
 */
package no.dravivio.client.gui.renderers;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;

import no.dravivio.client.gui.table.AxxHyperlinkCell;

public class PasswordChangeRenderer extends AxxHyperlinkCell {
    private String defString;

    public PasswordChangeRenderer() {
        Character echoChar = (Character) UIManager.getDefaults().get("PasswordField.echoChar");
        // Falls back to '*' when the look and feel defines no echo character, which gives "*****".
        if (echoChar == null) echoChar = new Character('*');
        StringBuffer buf = new StringBuffer();
        for (int i=0; i<5; i++) buf.append(echoChar);
        defString = buf.toString();
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setText(defString);
        return this;
    }

    public int getClickCountToStart() {
        return 1;
    }
}
