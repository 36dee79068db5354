package no.dravivio.client.appl.xc.dc;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.client.gui.table.CellWrapper;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.mgt.MOID;

/**
 * The table of the double add and drop cross connects: each row is twice as high, and a cell
 * holding two values (a {@link CellWrapper}, e.g. A1 and A2) shows them one above the other.
 */
public class DoubleRowTable extends AxxTable {
    private static final long serialVersionUID = 1L;

    public DoubleRowTable() {
        setRowHeight(2 * getRowHeight());
        addRenderer(CellWrapper.class, new TwoLineRenderer());
    }

    /**
     * Renders the values of a CellWrapper on lines of their own.
     */
    private class TwoLineRenderer extends JPanel implements TableCellRenderer {
        private static final long serialVersionUID = 1L;

        private final JLabel first = new JLabel();
        private final JLabel second = new JLabel();

        TwoLineRenderer() {
            super(new GridLayout(2, 1));
            add(first);
            add(second);
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            Object[] data = value instanceof CellWrapper ? ((CellWrapper) value).getData() : new Object[] {value};
            first.setText(data.length > 0 ? toText(data[0]) : "");
            second.setText(data.length > 1 ? toText(data[1]) : "");
            setRendererColors(this, row, isSelected);
            first.setForeground(getForeground());
            second.setForeground(getForeground());
            return this;
        }

        private String toText(Object o) {
            if (o instanceof MOID) {
                return GUIMOID.getInstance((MOID) o).getLabel();
            }
            return o != null ? o.toString() : "";
        }
    }
}
