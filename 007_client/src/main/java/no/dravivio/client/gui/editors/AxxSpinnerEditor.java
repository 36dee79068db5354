/*
 * Edits AxxStepInteger and AxxStepDouble values with a SpinnerComboBox, in a table cell or on a
 * form. setValue copies the value's number and its constraint's minimum, maximum and step into the
 * spinner. getCellEditorValue clones the original value and stores the spinner's number in the
 * clone. On forms, typing marks the text as manually edited and notifies listeners, so the next
 * getCellEditorValue parses the typed text first. The initialize flag is shared by both entry
 * points, so only the first one called does its one-time setup.
 */
package no.dravivio.client.gui.editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import no.dravivio.client.gui.LineBorderInset;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.IFormEditor;
import no.dravivio.client.gui.spinner.AxxSpinner;
import no.dravivio.client.gui.spinner.AxxSpinnerNumberModel;
import no.dravivio.client.gui.spinner.AxxSpinnerNumberOutOfRangeModel;
import no.dravivio.client.gui.spinner.SpinnerComboBox;
import no.dravivio.client.gui.table.AxxTableRendererEditor;
import no.dravivio.common.val.AxxDoubleStepConstraint;
import no.dravivio.common.val.AxxIntStepConstraint;
import no.dravivio.common.val.AxxStepDouble;
import no.dravivio.common.val.AxxStepInteger;

/**
 * Spinner editor for AxxStepInteger and AxxStepDouble values in tables and forms.
 */
public class AxxSpinnerEditor extends AxxTableRendererEditor implements IFormEditor {

    /**
     * A single combo is reused for every cell and form this editor serves.
     */
    private SpinnerComboBox combo;


    /**
     * The value last passed to setValue. It is the template that getCellEditorValue clones, and
     * getCellEditorValue returns null when the value is neither step type.
     */
    private Object value;

    private boolean initialize = true;
    /**
     * Set by the form key listener and cleared only after the typed text parses successfully.
     */
    private boolean manuallyEdited = false;
    /** Creates a new instance of AxxSpinnerEditor */
    public AxxSpinnerEditor() {
        combo = new SpinnerComboBox();
        combo.getSpinner().setHorizontalAlignment(SwingConstants.LEFT);

    }

    public Component getTableCellEditorComponent(JTable table,
                                                 Object value, boolean isSelected,
                                                 int row, int column) {
        if (initialize) {
            combo.setBorder(new LineBorderInset(new Insets(1, 6, 1, 1)));
            initialize = false;
        }
        setValue(value);
        return combo;
    }

    public Object getCellEditorValue() {
        // Typed text is parsed with the spinner's model. An AxxSpinnerNumberOutOfRangeModel is
        // also handed the parsed number via setInternalValue. If anything throws, the flag stays
        // set and the spinner's current value is used as it is.
        if (manuallyEdited) {
            try {
                AxxSpinner spinner = combo.getSpinner();
                SpinnerModel model = spinner.getModel();
                Number value = (Number)((AxxSpinnerNumberModel) model).parseValue(spinner.getTextField().getText());
                if (model instanceof AxxSpinnerNumberOutOfRangeModel) {
                    ((AxxSpinnerNumberOutOfRangeModel) model).setInternalValue(value);
                }
                manuallyEdited = false;
            } catch (Throwable t) {
            }
        }

        // The incoming value is never written to directly. Its clone receives the spinner's number
        // and is returned.
        if (value instanceof AxxStepInteger) {
            AxxStepInteger clone = (AxxStepInteger) ((AxxStepInteger) value).clone();
            Number val = combo.getValue();
            clone.setValue(val);
            return clone;
        } else if (value instanceof AxxStepDouble) {
            AxxStepDouble clone = (AxxStepDouble) ((AxxStepDouble) value).clone();
            Number val = combo.getValue();
            clone.setValue(val);
            return clone;
        }
        return null;
    }

    private void setValue(Object value) {
        this.value = value;
        // Integer bounds go in as Long. For example, a constraint of min 0, max 100, step 5 with
        // value 20 becomes setValues(20L, 0L, 100L, 5L).
        if (value instanceof AxxStepInteger) {
            AxxStepInteger tmp = (AxxStepInteger) value;
            try {
                AxxIntStepConstraint c = (AxxIntStepConstraint)tmp.getConstraint();
                Number v = new Long(tmp.value());
                Comparable min = new Long(c.getMinValue());
                Comparable max = new Long(c.getMaxValue());
                Number step = new Long(c.getStepSize());
                combo.setValues(v, min, max, step);

            } catch (Throwable t) {
                // Try and use the original model uninitialized with value
                SpinnerNumberModel model = (SpinnerNumberModel)combo.getSpinner().getModel();
                // If reading the constraint throws, only the value is replaced, and the spinner
                // keeps the bounds and step it already had.
                combo.setValues(new Long(tmp.value()), model.getMinimum(), model.getMaximum(), model.getStepSize());
            }

        } else if (value instanceof AxxStepDouble) {
            AxxStepDouble tmp = (AxxStepDouble) value;
            try {
                AxxDoubleStepConstraint c = (AxxDoubleStepConstraint)tmp.getConstraint();
                Number v = (Double)tmp.getValue();
                Comparable min = new Double(c.getMinValue());
                Comparable max = new Double(c.getMaxValue());
                Number step = new Double(c.getStepSize());
                combo.setValues(v, min, max, step);
            } catch (Throwable t) {
                // Try and use the original model uninitialized with value
                SpinnerNumberModel model = (SpinnerNumberModel)combo.getSpinner().getModel();
                combo.setValues(new Double(tmp.value()), model.getMinimum(), model.getMaximum(), model.getStepSize());
            }
        }

        // Disable the combo and enable it again once pending events are handled
        combo.setEnabled(false);
        // The combo stays disabled until events already queued on the event dispatch thread have
        // run, and is then re-enabled.
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    combo.setEnabled(true);
                }
            }
        );
    }

    /**
     * The listener is registered both on the combo and in the inherited listenerList, so it hears
     * combo actions and also fireActionPerformed.
     */
    public void addActionListener(ActionListener l) {
        combo.addActionListener(l);
        listenerList.add(ActionListener.class, l);

    }

    public void removeActionListener(ActionListener l) {
        combo.removeActionListener(l);
        listenerList.remove(ActionListener.class, l);
    }

    public JComponent getFormComponent(Component container,
                                       AxxFormModel model, AxxFormNode node, Object value) {
        if (initialize) {
            JTextField field = combo.getSpinner().getTextField();
            // The flag and notification are deferred with invokeLater so that the typed character
            // is already in the text field when listeners run.
            field.addKeyListener(new KeyAdapter(){
               public void keyTyped(KeyEvent e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            manuallyEdited = true;
                            fireActionPerformed();
                        }
                    });
               }
            });
            initialize = false;
        }
        setValue(value);
        return combo;
    }

    /**
     * Sends one ActionEvent with this editor as its source to every listener in listenerList.
     */
    protected void fireActionPerformed() {
        ActionListener[] list = listenerList.getListeners(ActionListener.class);

        ActionEvent e = new ActionEvent(this, 0,
                "actionPerformed", 0);

        for (int i=0; i<list.length; i++) {
            list[i].actionPerformed(e);
        }
    }

    public void setForeground(Color fg) {
        super.setForeground(fg);
        combo.setForeground(fg);
    }

    /**
     * Enables or disables only the combo; the superclass is not called.
     */
    public void setEnabled(boolean enabled) {
        combo.setEnabled(enabled);
    }
    public SpinnerComboBox getSpinner() {
        return combo;
    }

}
