/*
 * Tree cell editor for map layers that keeps the LayerRenderer layout but swaps the name label for
 * a text field. A click whose x lies in 1..15 starts editing at once, so the checkbox toggles the
 * layer's visibility immediately. Other clicks only mark that the text field should take focus
 * when the editor component is next built. The name is written back to the node in
 * getCellEditorValue, while listener handling and cancelling go through a DefaultCellEditor
 * wrapped around the text field.
 */
package no.dravivio.client.gui.renderers;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;

import no.dravivio.client.appl.mapdesigner.objectbrowser.LayerTreeNode;
import no.dravivio.client.gui.AxxTree;

public class LayerEditor extends LayerRenderer implements IAxxTreeCellEditor {
    /**
     * Hides the superclass's private label field, which keeps holding its JLabel after
     * setLabelComponent removes that JLabel from the panel.
     */
    protected JTextField label;
    protected DefaultCellEditor editor;
    private LayerTreeNode item;
    private Border editBorder = new LineBorder(Color.black, 1);
    private boolean textActivated;

    public LayerEditor(AxxTree tree) {
        label = new JTextField();
        label.setBorder(BORDER);
        editor = new DefaultCellEditor(label);
        // Replaces the JLabel that the LayerRenderer constructor put in column 2.
        setLabelComponent(label);
        // While focused, the field uses the unselected colours and a black line border; on losing
        // focus it returns to the selection colours and the plain border.
        label.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                label.setBorder(editBorder);
                label.setForeground(FG);
                label.setBackground(LayerRenderer.BG);
            }
            public void focusLost(FocusEvent e) {
                label.setBorder(BORDER);
                label.setForeground(SELFG);
                label.setBackground(LayerRenderer.SELBG);
            }
        });
        check.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // item is set by getTreeCellEditorComponent, so this listener depends on that call
                // having happened first.
                item.setVisible(check.isSelected());
            }
        });
    }

    public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
        item = (LayerTreeNode) value;
        check.setSelected(item.isVisible());
        label.setText(item.getLayerName());
        label.setForeground(SELFG);
        label.setBackground(LayerRenderer.SELBG);
        if (textActivated) {
            // Deferred so that focus is requested after the tree has installed the editor
            // component.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    label.requestFocus();
                    label.selectAll();
                }
            });
        }
        return this;
    }

    public Object getCellEditorValue() {
        // Renames the node as a side effect; the tree receives null as the edited value.
        item.setLayerName(label.getText());
        return null;
    }

    public boolean canEditImmediately(int x, int y, boolean isSelected) {
        textActivated = false;
        // Example: x = 8 returns true and clears textActivated, while x = 20 returns false and
        // sets it.
        if (x >= 1 && x <= 15) {
            return true;
        } else {
            textActivated = true;
            return false;
        }
    }

    public void cancelCellEditing() {
        editor.cancelCellEditing();
    }

    public boolean stopCellEditing() {
        // Always accepts the edit, without notifying the registered listeners.
        return true;
    }

    public boolean isCellEditable(EventObject anEvent) {
        return false;
    }

    public boolean shouldSelectCell(EventObject anEvent) {
        return true;
    }

    public void addCellEditorListener(CellEditorListener l) {
        editor.addCellEditorListener(l);
    }

    public void removeCellEditorListener(CellEditorListener l) {
        editor.removeCellEditorListener(l);
    }
}
