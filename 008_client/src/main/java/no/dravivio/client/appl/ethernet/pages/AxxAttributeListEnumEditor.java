package no.dravivio.client.appl.ethernet.pages;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import no.dravivio.client.gui.table.AxxTable;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.common.val.AxxMOIDEnumConstraint;
import no.dravivio.common.val.AxxValueConstraint;

/**
 * Table cell renderer and editor of object-enum values (attribute-list enums, e.g. the UNI of a
 * row): shown as the text of the object, edited by choosing among the items of its constraint.
 */
public class AxxAttributeListEnumEditor extends AbstractCellEditor implements TableCellEditor,
        TableCellRenderer {
    private static final long serialVersionUID = 1L;

    private final JLabel label = new JLabel();
    private final JComboBox combo = new JComboBox();
    private AxxMOIDEnum value;

    public AxxAttributeListEnumEditor() {
        label.setOpaque(true);
        AttributeListRender renderer = new AttributeListRender();
        renderer.setNoInsets(true);
        combo.setRenderer(renderer);
        combo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (combo.isPopupVisible()) {
                    stopCellEditing();
                }
            }
        });
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        label.setText(AttributeListRender.toText(value));
        if (table instanceof AxxTable) {
            ((AxxTable) table).setRendererColors(label, row, isSelected);
        } else {
            label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
        }
        return label;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
            int row, int column) {
        this.value = value instanceof AxxMOIDEnum ? (AxxMOIDEnum) value : null;
        combo.removeAllItems();
        if (this.value != null) {
            AxxValueConstraint c = this.value.getConstraint();
            Object selected = this.value;
            if (c instanceof AxxMOIDEnumConstraint) {
                AxxMOIDEnum[] items = ((AxxMOIDEnumConstraint) c).getAxxValueSet();
                for (int i = 0; i < items.length; i++) {
                    combo.addItem(items[i]);
                    if (items[i].value() != null && items[i].value().equals(this.value.value())) {
                        selected = items[i];
                    }
                }
            }
            if (selected == this.value) {
                combo.addItem(this.value);
            }
            combo.setSelectedItem(selected);
        }
        return combo;
    }

    /**
     * @return a copy of the value edited, set to the item chosen
     */
    public Object getCellEditorValue() {
        Object item = combo.getSelectedItem();
        if (value == null || !(item instanceof AxxMOIDEnum)) {
            return value;
        }
        AxxMOIDEnum e = (AxxMOIDEnum) value.clone();
        e.setValue(((AxxMOIDEnum) item).value());
        return e;
    }
}
