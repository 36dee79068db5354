/*
 * Edits an AxxInteger in a text field, both for table cells and for forms. For each value,
 * setValue builds a new document for the field that accepts only digits, plus a minus sign when
 * the constraint's minimum is below zero, plus the constraint's named values as whole strings. A
 * document listener checks the text again on every change. The focus listener hides the unit while
 * the field has focus and shows the value again on each focus change. getCellEditorValue parses
 * the text back into a new AxxInteger with the same constraint, trying a constraint name first.
 */
package no.dravivio.client.gui.table;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.text.AxxIntegerField;
import no.dravivio.client.gui.text.MaskCharDocument;
import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.common.val.AxxInteger;

public class AxxIntegerEditor extends AxxTableStringCell {

    private static final long   serialVersionUID = -4879196804567273589L;

    /**
     * The value being edited; getCellEditorValue replaces it whenever the text parses, so focus
     * changes later show the parsed value.
     */
    private Object editValue;

    private AxxIntConstraint valConstraint;

    /**
     * On each focus change the unit display is toggled and the text is reset from editValue; on
     * gaining focus the caret moves to the end of the value's text.
     */
    FocusListener listener = new FocusListener() {

        public void focusGained(FocusEvent event) {
            showUnit(false);
            setValue(editValue);
            if (editValue != null) {
                textField.setCaretPosition(((AxxInteger)editValue).toString().length());
            }
        }

        public void focusLost(FocusEvent event) {
            showUnit(true);
            setValue(editValue);
        }

    };

    public AxxIntegerEditor() {
        // Starting mask of minus sign and digits; setValue replaces this document for each value.
        setDocument(new MaskCharDocument("-0123456789"));
        textField.addFocusListener(listener);
    }

    public Component getTableCellEditorComponent(
        JTable table,
        Object value,
        boolean isSelected,
        int row,
        int column) {
            super.getTableCellEditorComponent(table, value, isSelected, row, column);
        setValue(value);
        return textField;
    }

    /**
     * Compare value with constraint.
     */
    protected boolean isValid(Object value) {
        AxxInteger ai = (AxxInteger)value;
        Object aic = ai.getConstraint();
        if (aic instanceof AxxIntConstraint) {
            // Checks the long value against the constraint; values without an AxxIntConstraint
            // always count as legal.
            return ((AxxIntConstraint)aic).isLegal(ai.longValue());
        }
        return true;
    }

    public Object getCellEditorValue() {
        String v = textField.getText();
        // Unchanged text returns editValue as it is. If editValue shows "40" and the text is "42",
        // a new AxxInteger of 42 with the same constraint is returned. Text equal to a constraint
        // name is turned into a value by the constraint, and text that does not parse, such as a
        // lone "-", keeps the earlier value.
        if (editValue != null && !v.equals(editValue.toString())) {
            long ival = 0l;
            // Check if it's a valid name if there is a numeric constraint
            if (valConstraint != null && valConstraint.getNames().contains(v)) {
                editValue = valConstraint.createValue(v);
            } else {
                try {
                    ival = Long.parseLong(v);
                    AxxInteger ai = new AxxInteger(ival, valConstraint);
                    ai.setValue(ival);
                    editValue = ai;
                } catch (Exception ex) {
                    if (editValue == null) {
                        editValue = new AxxInteger(ival);
                    }
                }
            }
        }
        return editValue;
    }

    private void setValue(Object value) {
        // The tooltip and constraint are reset first, so a null or unconstrained value keeps
        // nothing from the previous one.
        editValue = value;
        textField.setToolTipText(null);
        valConstraint = null;
        if (value != null) {
            String mask = "0123456789";
            AxxInteger ai = (AxxInteger)editValue;
            valConstraint = (AxxIntConstraint)ai.getConstraint();
            if (valConstraint != null) {
                if (valConstraint.getMinValue() < 0l) {
                   mask = "-" + mask;
                }
                String tooltip = valConstraint.toString();
                textField.setToolTipText("Legal values: " + tooltip);
            }
            // Each value gets a new document, so listeners added for earlier values stay with the
            // old documents and do not run here.
            MaskCharDocument document = new MaskCharDocument(mask);
            if (valConstraint != null) {
                String[] validNames = (String[])valConstraint.getNames().toArray(new String[0]);
                document.setAcceptedStrings(validNames);
            }
            textField.setDocument(document);
            // The text is set before the listener is attached, so loading the value does not
            // trigger validation; validateData then runs once below.
            setTextValue(value);

            document.addDocumentListener(new DocumentListener() {
                public void removeUpdate(DocumentEvent e) { validateData(); }
                public void insertUpdate(DocumentEvent e) { validateData(); }
                public void changedUpdate(DocumentEvent e) { validateData(); }
            });

            validateData();
        } else {
            textField.setText("");
        }
    }

    private void validateData() {
        // Goes through getCellEditorValue, so each text change can also update editValue.
        Object val = getCellEditorValue();
        if (val != null && textField instanceof AxxIntegerField) {
            ((AxxIntegerField)textField).setValid(isValid(val));
        }
    }

    public JTextComponent getTextComponent() {
        // Supplies an AxxIntegerField, the type validateData checks for before it sets validity.
        return new AxxIntegerField();
    }

    // Editor part:
    public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value) {
        super.getFormComponent(container, model, node, value);
        setValue(value);
        return textField;
    }

}
