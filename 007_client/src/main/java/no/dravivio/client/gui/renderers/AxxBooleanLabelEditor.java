package no.dravivio.client.gui.renderers;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Renders and edits a {@link BooleanLabel}: a check box with a label, disabled when the value
 * may not be changed. A click on the box toggles the value at once.
 */
public class AxxBooleanLabelEditor extends AbstractCellEditor implements TableCellRenderer, TableCellEditor
{
    private static final long serialVersionUID = 1L;

    /**
     * A checked or unchecked label; "enabled" tells whether it may be changed.
     */
    public static class BooleanLabel
    {
        public Boolean check;
        public String label;
        public boolean enabled;

        public BooleanLabel(Boolean check, String label, boolean enabled)
        {
            this.check = check;
            this.label = label;
            this.enabled = enabled;
        }

        public String toString()
        {
            return label;
        }
    }

    private final JCheckBox box = new JCheckBox();
    private final JCheckBox renderBox = new JCheckBox();
    private final boolean opaqueSelection;
    private BooleanLabel value;

    /**
     * @param opaqueSelection whether selected cells show the selection background
     */
    public AxxBooleanLabelEditor(boolean opaqueSelection)
    {
        this.opaqueSelection = opaqueSelection;
        box.setBorder(new EmptyBorder(0, 2, 0, 2));
        box.setBorderPainted(false);
        renderBox.setBorder(new EmptyBorder(0, 2, 0, 2));
        renderBox.setBorderPainted(false);
        box.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (value != null && value.enabled)
                {
                    value.check = Boolean.valueOf(box.isSelected());
                }
                fireEditingStopped();
            }
        });
    }

    private Component configure(JTable table, Object v, boolean isSelected)
    {
        return configure(box, table, v, isSelected);
    }

    private Component configure(JCheckBox box, JTable table, Object v, boolean isSelected)
    {
        BooleanLabel bl = v instanceof BooleanLabel ? (BooleanLabel) v : null;
        box.setText(bl != null ? bl.label : (v != null ? v.toString() : ""));
        box.setSelected(bl != null && bl.check != null && bl.check.booleanValue());
        box.setEnabled(bl == null || bl.enabled);
        box.setFont(table.getFont());
        if (isSelected && opaqueSelection)
        {
            box.setOpaque(true);
            box.setBackground(table.getSelectionBackground());
            box.setForeground(table.getSelectionForeground());
        }
        else
        {
            box.setOpaque(true);
            box.setBackground(table.getBackground() != null ? table.getBackground() : Color.white);
            box.setForeground(table.getForeground());
        }
        return box;
    }

    public Component getTableCellRendererComponent(JTable table, Object v, boolean isSelected,
            boolean hasFocus, int row, int column)
    {
        return configure(renderBox, table, v, isSelected);
    }

    public Component getTableCellEditorComponent(JTable table, Object v, boolean isSelected, int row, int column)
    {
        value = v instanceof BooleanLabel ? (BooleanLabel) v : null;
        return configure(table, v, true);
    }

    public Object getCellEditorValue()
    {
        return value;
    }
}
