package no.dravivio.client.appl.nl;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import no.dravivio.client.util.GUIMOID;

/**
 * Draws the entries of the filter combo: named filters as their names, network elements (scope
 * filters) with their label and icon.
 */
public class FilterRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1L;

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof GUIMOID) {
            GUIMOID moid = (GUIMOID) value;
            setText(moid.getLabel());
            setIcon(moid.getIcon());
        }
        return this;
    }
}
