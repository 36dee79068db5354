package no.dravivio.client.gui.forms.elements;

import java.awt.Component;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JLabel;

import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.IFormRenderer;
import no.dravivio.client.gui.table.DateTimeEditor;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AxxUnit;
import no.dravivio.mgt.MOID;

/**
 * Shows a value of a form as text: enums by label, objects by their label, dates in the date
 * format, others by their text, followed by the unit of the property constraint.
 */
public class StringRenderer extends JLabel implements IFormRenderer {

    private static final long serialVersionUID = 1L;

    private PropertyConstraint pc;

    public StringRenderer() {
        this("");
    }

    public StringRenderer(String text) {
        super(text);
    }

    public void setRendererConstraints(PropertyConstraint pc) {
        this.pc = pc;
    }

    /**
     * The text shown for a value.
     */
    public String format(Object value) {
        if (value == null) {
            return "";
        }
        String text;
        if (value instanceof AxxEnum) {
            text = ((AxxEnum) value).getLabel();
        } else if (value instanceof MOID) {
            text = GUIMOID.getInstance((MOID) value).getLabel();
        } else if (value instanceof Date) {
            text = DateTimeEditor.formatDate((Date) value);
        } else {
            text = value.toString();
        }
        AxxUnit unit = pc != null ? pc.getUnit() : null;
        return unit != null ? text + " " + unit : text;
    }

    public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value) {
        if (node != null && node.getPropertyConstraint() != null) {
            pc = node.getPropertyConstraint();
        }
        if (value != null) {
            setText(format(value));
        }
        return this;
    }
}
