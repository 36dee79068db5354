package no.dravivio.client.gui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import no.dravivio.client.gui.AxxCellEvent;
import no.dravivio.client.gui.GUIConstants;

/**
 * A cell drawn as a link: the text is underlined while the mouse is over it, and a click on the
 * cell opens the link (openLink) instead of editing a value.
 */
public class AxxHyperlinkCell extends JLabel implements TableCellRenderer, TableCellEditor, IAxxCellListener, IAxxTableCellEditor {

    private static final long serialVersionUID = 1L;

    /**
     * Text colour of links that are not selected.
     */
    public static final Color LINK_COLOR = new Color(0, 0, 204);

    private EventListenerList editorListeners = new EventListenerList();
    private Object value;
    private int overRow = -1;
    private int overColumn = -1;
    private Font plain;
    private Font underlined;

    public AxxHyperlinkCell() {
        setOpaque(true);
    }

    private void fonts(JTable table) {
        if (plain != table.getFont()) {
            plain = table.getFont();
            Map attrs = new HashMap(plain.getAttributes());
            attrs.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            underlined = plain.deriveFont(attrs);
        }
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        fonts(table);
        setText(value != null ? value.toString() : "");
        setIcon(null);
        if (table instanceof AxxTable) {
            ((AxxTable) table).setRendererColors(this, row, isSelected);
            setBorder(hasFocus && ((AxxTable) table).isShowCellFocus() ? GUIConstants.FOCUS_CELL_BORDER : GUIConstants.NO_CELL_BORDER);
        } else {
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        }
        boolean over = row == overRow && column == overColumn;
        setFont(over ? underlined : plain);
        if (!isSelected && value != null) {
            setForeground(LINK_COLOR);
        }
        return this;
    }

    /**
     * Opens the link after the click has been handled and ends the edit at once.
     */
    public Component getTableCellEditorComponent(final JTable table, final Object value, boolean isSelected,
            final int row, final int column) {
        this.value = value;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                cancelCellEditing();
                if (value != null) {
                    openLink(table, value, row, column);
                }
            }
        });
        return getTableCellRendererComponent(table, value, true, true, row, column);
    }

    /**
     * Opens the link of the value in the cell; does nothing here.
     */
    protected void openLink(JTable table, Object value, int row, int column) {
    }

    public int getClickCountToStart() {
        return 1;
    }

    // ---------------------------------------------------------------- mouse over

    public void cellEntered(AxxCellEvent e) {
        overRow = e.getRow();
        overColumn = e.getColumn();
        JTable table = (JTable) e.getSource();
        table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        table.repaint(table.getCellRect(overRow, overColumn, false));
    }

    public void insideCell(AxxCellEvent e) {
    }

    public void cellExited(AxxCellEvent e) {
        JTable table = (JTable) e.getSource();
        table.setCursor(null);
        if (overRow >= 0 && overRow < table.getRowCount() && overColumn >= 0 && overColumn < table.getColumnCount()) {
            table.repaint(table.getCellRect(overRow, overColumn, false));
        }
        overRow = -1;
        overColumn = -1;
    }

    // ---------------------------------------------------------------- cell editor

    public Object getCellEditorValue() {
        return value;
    }

    public boolean isCellEditable(EventObject anEvent) {
        return true;
    }

    public boolean shouldSelectCell(EventObject anEvent) {
        return true;
    }

    public boolean stopCellEditing() {
        fireEditing(true);
        return true;
    }

    public void cancelCellEditing() {
        fireEditing(false);
    }

    private void fireEditing(boolean stopped) {
        CellEditorListener[] list = editorListeners.getListeners(CellEditorListener.class);
        ChangeEvent e = new ChangeEvent(this);
        for (int i = list.length - 1; i >= 0; i--) {
            if (stopped) {
                list[i].editingStopped(e);
            } else {
                list[i].editingCanceled(e);
            }
        }
    }

    public void addCellEditorListener(CellEditorListener l) {
        editorListeners.add(CellEditorListener.class, l);
    }

    public void removeCellEditorListener(CellEditorListener l) {
        editorListeners.remove(CellEditorListener.class, l);
    }
}
