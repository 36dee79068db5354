package no.dravivio.client.gui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;

import javax.swing.AbstractCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import no.dravivio.client.gui.GUIConstants;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.IFormRenderer;
import no.dravivio.common.Env;

/**
 * Base of the cells that both draw and edit a value. Drawing uses the shared label with the row
 * colours of the AxxTable; subclasses give the editor component and the edited value.
 */
public abstract class AxxTableRendererEditor extends AbstractCellEditor
        implements TableCellRenderer, TableCellEditor, IAxxTableCellConstraints, IAxxTableCellEditor, IFormRenderer {

    private static final long serialVersionUID = 1L;

    /**
     * Inner spacing of the cell components.
     */
    public static final Insets INSETS = new Insets(1, 2, 1, 2);

    protected AxxBaseRendererLabel label = new AxxBaseRendererLabel();

    /**
     * Border of the editor components.
     */
    protected Border editorBorder = new LineBorder(Color.black);

    protected PropertyConstraint rendererConstraints;
    protected PropertyConstraint editorConstraints;
    protected Env config;

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        label.setValid(true);
        label.setIcon(null);
        label.setText(value != null ? value.toString() : "");
        if (table instanceof AxxTable) {
            AxxTable t = (AxxTable) table;
            t.setRendererColors(label, row, isSelected);
            label.setBorder(hasFocus && t.isShowCellFocus() ? GUIConstants.FOCUS_CELL_BORDER : GUIConstants.NO_CELL_BORDER);
        } else {
            label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
            label.setBorder(hasFocus ? GUIConstants.FOCUS_CELL_BORDER : GUIConstants.NO_CELL_BORDER);
        }
        label.setFont(table.getFont());
        return label;
    }

    /**
     * Draws the value the same way as the renderer, selected and focused.
     */
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        return getTableCellRendererComponent(table, value, true, true, row, column);
    }

    public int getClickCountToStart() {
        return 2;
    }

    public void setRendererConstraints(PropertyConstraint pc) {
        rendererConstraints = pc;
    }

    public void setEditorConstraints(PropertyConstraint pc) {
        editorConstraints = pc;
    }

    /**
     * Settings of the cell given in the renderer or editor mapping.
     */
    public void setConfig(Env config) {
        this.config = config;
    }

    /**
     * Colour of the text drawn; subclasses pass it on to their editor components too.
     */
    public void setForeground(Color fg) {
        label.setForeground(fg);
    }

    /**
     * Colour behind the text drawn.
     */
    public void setBackground(Color bg) {
        label.setBackground(bg);
    }

    public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value) {
        label.setOpaque(false);
        label.setText(value != null ? value.toString() : "");
        return label;
    }
}
