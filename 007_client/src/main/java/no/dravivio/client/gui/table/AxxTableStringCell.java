package no.dravivio.client.gui.table;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.lang.reflect.Constructor;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import no.dravivio.client.gui.AxxTextField;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.IFormEditor;
import no.dravivio.mgt.AxxUnit;

/**
 * Draws a value as text and edits it in a text field. The edited text is turned back into the
 * class of the original value (of a value held as text, the class its column declares) through
 * its String constructor; a value of another class, or text that does not convert, is returned as
 * text.
 */
public class AxxTableStringCell extends AxxTableRendererEditor implements IFormEditor {

    private static final long serialVersionUID = 1L;

    protected JTextComponent textField;

    /**
     * Listener subclasses add to the text field next to the action listeners.
     */
    protected KeyListener keyListener;

    private Object value;
    private boolean showUnit = true;

    public AxxTableStringCell() {
        textField = getTextComponent();
    }

    /**
     * The text component to edit in; created once per cell.
     */
    public JTextComponent getTextComponent() {
        return new AxxTextField();
    }

    public void setDocument(Document document) {
        textField.setDocument(document);
    }

    /**
     * Shows the value as text, followed by its unit while units are shown.
     */
    public void setTextValue(Object value) {
        this.value = value;
        textField.setText(toText(value));
    }

    private String toText(Object value) {
        String text = value != null ? value.toString() : "";
        AxxUnit unit = getUnit();
        if (showUnit && unit != null && value != null) {
            text = text + " " + unit;
        }
        return text;
    }

    /**
     * Shows or hides the unit after the text and shows the current value again, unless the text
     * shown was edited.
     */
    public void showUnit(boolean show) {
        boolean shown = textField.getText().equals(toText(value));
        showUnit = show;
        if (shown) {
            setTextValue(value);
        }
    }

    private AxxUnit getUnit() {
        PropertyConstraint pc = editorConstraints != null ? editorConstraints : rendererConstraints;
        return pc != null ? pc.getUnit() : null;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        AxxUnit unit = rendererConstraints != null ? rendererConstraints.getUnit() : null;
        if (unit != null && value != null) {
            label.setText(value + " " + unit);
        }
        return label;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        textField.setBorder(editorBorder);
        textField.setFont(table.getFont());
        showUnit = false;
        setTextValue(value);
        textField.selectAll();
        return textField;
    }

    public Object getCellEditorValue() {
        String text = textField.getText();
        Class cls = value != null ? value.getClass() : null;
        if (value instanceof String && editorConstraints != null) {
            // text the cell holds (e.g. once emptied) is of the class its column declares
            try {
                cls = Class.forName(editorConstraints.getType());
            } catch (Throwable t) {
            }
        }
        if (cls == null || cls == String.class) {
            return text;
        }
        String old = value.toString();
        if (text.equals(old) || (getUnit() != null && text.equals(old + " " + getUnit()))) {
            return value;
        }
        try {
            Constructor c = cls.getConstructor(new Class[] {String.class});
            return c.newInstance(new Object[] {text.trim()});
        } catch (Throwable t) {
            return text;
        }
    }

    public void addActionListener(ActionListener l) {
        if (textField instanceof JTextField) {
            ((JTextField) textField).addActionListener(l);
        }
    }

    public void removeActionListener(ActionListener l) {
        if (textField instanceof JTextField) {
            ((JTextField) textField).removeActionListener(l);
        }
    }

    public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value) {
        PropertyConstraint pc = node != null ? node.getPropertyConstraint() : null;
        if (pc != null) {
            editorConstraints = pc;
        }
        textField.setEditable(pc == null || pc.isEditable());
        setTextValue(value);
        return textField;
    }
}
