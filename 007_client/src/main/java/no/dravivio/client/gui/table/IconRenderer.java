package no.dravivio.client.gui.table;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTable;

/**
 * Draws a value as the icon and text registered for its text form; values not registered are
 * drawn as their text without icon.
 */
public class IconRenderer extends AxxTableRenderer {

    private static final long serialVersionUID = 1L;

    private Map icons = new HashMap();
    private Map texts = new HashMap();
    private boolean showText = true;

    public void add(String value, Icon icon) {
        icons.put(value, icon);
    }

    /**
     * @param text the text shown for the value, null for the value's own text
     */
    public void add(String value, Icon icon, String text) {
        icons.put(value, icon);
        if (text != null) {
            texts.put(value, text);
        }
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        String key = value != null ? value.toString() : null;
        setIcon((Icon) icons.get(key));
        if (!showText) {
            setText("");
            setToolTipText(key);
        } else if (texts.containsKey(key)) {
            setText((String) texts.get(key));
        }
        return this;
    }
}
