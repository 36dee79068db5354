package no.dravivio.client.gui.table;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Shows the first line of a long message in a cell; editing the cell (a double click) shows the
 * whole text in a dialog. Values are wrapped in LongMessage (or LongMessageShortCell, whose cell
 * shows only the text before the first comma).
 */
public class AxxMessageCell extends AxxTableRendererEditor {

    private static final long serialVersionUID = 1L;

    /**
     * Text of a cell that may be longer than one line.
     */
    public static class LongMessage {
        private String text;

        public LongMessage(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        /**
         * What the cell shows.
         */
        public String getShortText() {
            int nl = text.indexOf('\n');
            return nl < 0 ? text : text.substring(0, nl) + " ...";
        }

        public String toString() {
            return text;
        }
    }

    /**
     * A long message whose cell shows only the text before the first comma.
     */
    public static class LongMessageShortCell extends LongMessage {
        public LongMessageShortCell(String text) {
            super(text);
        }

        public String getShortText() {
            String s = super.getShortText();
            int comma = s.indexOf(',');
            return comma < 0 ? s : s.substring(0, comma) + " ...";
        }
    }

    private boolean anyValue;
    private Object value;

    /**
     * A cell for LongMessage values.
     */
    public AxxMessageCell() {
        this(false);
    }

    /**
     * @param anyValue true to show the text of any value in the dialog, not only of LongMessage
     *        values
     */
    public AxxMessageCell(boolean anyValue) {
        this.anyValue = anyValue;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        if (value instanceof LongMessage) {
            label.setText(((LongMessage) value).getShortText());
        } else if (value != null) {
            String s = value.toString();
            int nl = s.indexOf('\n');
            label.setText(nl < 0 ? s : s.substring(0, nl) + " ...");
        }
        return label;
    }

    public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, int row, int column) {
        this.value = value;
        if (value instanceof LongMessage || (anyValue && value != null)) {
            final String text = value.toString();
            final String title = table.getColumnName(column);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    cancelCellEditing();
                    JTextArea area = new JTextArea(text);
                    area.setEditable(false);
                    area.setLineWrap(true);
                    area.setWrapStyleWord(true);
                    JScrollPane pane = new JScrollPane(area);
                    pane.setPreferredSize(new Dimension(450, 250));
                    JOptionPane.showMessageDialog(table, pane, title, JOptionPane.INFORMATION_MESSAGE);
                }
            });
        }
        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }

    public Object getCellEditorValue() {
        return value;
    }
}
