/*
 * Edits a Date either as a JTable cell or as a form field, showing it in a popup combo whose
 * drop-down holds a DateTimePanel. Values enter through setValue, which fills both the stored date
 * and the panel. When the panel fires an action, the shared listener copies the panel's date back,
 * pushes it to the form node if one is set, and returns focus. The combo's renderer ignores the
 * value it is handed and always paints the stored date, so the display matches getCellEditorValue.
 */
package no.dravivio.client.gui.renderers;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.UIManager;

import no.dravivio.client.gui.AxxPopupMenu;
import no.dravivio.client.gui.DateTimePanel;
import no.dravivio.client.gui.combo.AbstractPopupComboBox;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.IFormEditor;

public class DateTimeEditor2 extends DefaultCellEditor implements IFormEditor {

    /**
     * Empty subclass only so that a concrete AbstractPopupComboBox can be created and passed to
     * DefaultCellEditor.
     */
    private static class Combo extends AbstractPopupComboBox {};

    private AxxPopupMenu popup = new AxxPopupMenu();
    private DateTimePanel panel = new DateTimePanel(false);
    private Date date;
    /**
     * Shared by both entry points: whichever of getTableCellEditorComponent or getFormComponent
     * runs first registers the listener once. The other's one-time setup is then skipped.
     */
    private boolean initialize = true;
    private AxxFormNode editNode;
    private Combo combo;
    private JTable table;

    private ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            date = panel.getDate();
            if (editNode != null) {
                editNode.setValue(date);
                editNode.setEdited(true);
            }
            // table is non-null only after the editor has served a table; in form use, focus goes
            // to the combo instead.
            if (table != null) {
                table.grabFocus();
            } else {
                combo.requestFocus();
            }
            combo.repaint();
        }
    };

    public DateTimeEditor2() {
        super(new Combo());
        combo = (Combo) getComponent();
        popup.add(panel);
        combo.setPopupMenu(popup);
        combo.setAdjustWidth(true);
        combo.setRenderer(new DateTimeRenderer() {
            public void setValue(Object value) {
                // Draws the editor's current date rather than the item value the combo passes in.
                super.setValue(date);
            }
        });
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        this.table = table;
        if (initialize) {
            combo.setBorder(null);
            combo.setBackground(UIManager.getColor("Table.selectionBackground"));
            combo.setForeground(UIManager.getColor("Table.selectionForeground"));
            panel.addActionListener(actionListener);
            initialize = false;
        }
        setValue(value);
        return combo;
    }

    public Object getCellEditorValue() {
        // Null whenever the last value given was not a Date.
        return date;
    }

    /**
     * Adds a action listener to notify
     */
    public void addActionListener(ActionListener l) {
        panel.addActionListener(l);
    }

    public void removeActionListener(ActionListener l) {
        panel.removeActionListener(l);
    }

    private void setValue(Object value) {
        // Any non-Date value, including null, resets both the stored date and the panel to null.
        if (value instanceof Date) {
            panel.setDate(date = (Date) value);
        } else {
            panel.setDate(date = null);
        }
    }

    public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value) {
        editNode = node;
        if (initialize) {
            panel.addActionListener(actionListener);
            ((DateTimeRenderer) combo.getRenderer()).setIndent(false);
            initialize = false;
        }
        setValue(value);
        return combo;
    }
}
