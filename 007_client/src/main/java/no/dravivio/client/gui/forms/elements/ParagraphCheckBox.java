/*
 * Titled paragraph checkbox bound to a form node whose value is an AxxEnum or a Boolean. The first
 * getFormComponent call runs create, which reads the title, icon, text and the "true"/"false"
 * mapping strings and attaches the item listener; later calls only refresh value, enabled state,
 * selection and colour. When the box is toggled, getValue builds the new value from the selection
 * and the listener writes it to the node and marks it edited. Mapping strings made only of digits
 * are compared as integers, and other mapping strings are compared as strings.
 */
package no.dravivio.client.gui.forms.elements;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.UIManager;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.GUIConstants;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.AxxParagraphCheckBox;
import no.dravivio.client.gui.forms.FormUtil;
import no.dravivio.client.gui.forms.IFormElement;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;

public class ParagraphCheckBox extends AxxParagraphCheckBox implements IFormElement {

    /**
     * Set once in create, so the listener keeps writing to the first node even if later calls pass
     * another.
     */
    private AxxFormNode node;


    private String trueValue = null;

    private String falseValue = null;

    /**
     * Holds the last AxxEnum or Boolean passed in; values of other types leave it unchanged.
     */
    private Object value = null;

    private boolean isInitialized = false;

    private ItemListener itemListener = new ItemListener() {
        public void itemStateChanged(ItemEvent event) {

            Object newValue = getValue();
            Object oldValue = node.getValue();

            // Nothing is written when the derived value equals the node's, so events that do not
            // change the mapped value do not mark the node edited.
            if (oldValue != newValue && newValue != null && !newValue.equals(oldValue)) {
                // Keeps the local value in step with the node so the next toggle is derived from
                // what was just written.
                setValue(newValue);
                node.setValue(newValue);
                node.setEdited(true);

            }
        }
    };

    public Object getConstraints(AxxFormNode node) {
        Rectangle r = FormUtil.getGrid(node);
        Point2D.Double w = FormUtil.getWeights(node, new Point2D.Double(1, 0));
        int anchor = FormUtil.getAnchor(node, GridBagConstraints.WEST);
        int fill = FormUtil.getFill(node, GridBagConstraints.HORIZONTAL);

        return new GridBagConstraints(r.x, r.y, r.width, r.height, w.x, w.y, anchor, fill, FormUtil.getInsets(node, null), 0, 0);
    }

    public JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value) {

        if (!isInitialized) create((Container) container, model, node);

        setValue(value);

        PropertyConstraint pc = node.getPropertyConstraint();
        // The element is editable only when a property constraint exists and allows editing; with
        // no constraint it is disabled.
        setEnabled((pc != null) ? pc.isEditable() : false);

        if (value != null) {
            if (value instanceof AxxEnum) {
                // For an enum the selection comes from comparing it with the "true" mapping; a
                // Boolean sets the selection directly.
                getCheckBox().setSelected(isTrue((AxxEnum) value));
            }

            if (value instanceof Boolean) {
                getCheckBox().setSelected(((Boolean) value).booleanValue());
            }
        }
        setForeground(node.isEdited() ? GUIConstants.EDIT_COLOR : UIManager.getColor("TextField.foreground"));

        return this;
    }

    protected JComponent create(Container parent, AxxFormModel model, AxxFormNode node) {
        this.node = node;

        String title = (String) node.getProperty("title");
        String iconPath = (String) node.getProperty("icon");
        String text = (String) node.getProperty("text");
        trueValue = (String) node.getProperty("true");
        falseValue = (String) node.getProperty("false");


        Font f = DesktopWindow.getFont();
        // Title font is a bold copy of the desktop font, 4 points larger.
        Font font = new Font(f.getName(), Font.BOLD, f.getSize() + 4);

        this.setTitleFont(font);
        this.setTitleAntialiased(false);
        this.setTitle(title);
        this.setText(text);

        if (iconPath != null) this.setIcon(ResourceService.getInstance().getImage(iconPath));
        setForeground(node.isEdited() ? GUIConstants.EDIT_COLOR : UIManager.getColor("TextField.foreground"));

        getCheckBox().addItemListener(itemListener);


        isInitialized = true;
        return this;
    }

    private void setValue(Object value) {
        if (value != null) {
            if (value instanceof AxxEnum) {
                AxxEnum en = (AxxEnum) value;
                this.value = en;
            }
            if (value instanceof Boolean) {
                Boolean en = (Boolean) value;
                this.value = en;
            }
        }
    }

    /**
     * Builds the value the current selection stands for; an unchanged enum is returned as is, and
     * a changed one is cloned so the stored enum is not altered in place.
     */
    private Object getValue() {
        if (value != null) {
            if (value instanceof AxxEnum) {
                // Example: with mappings "1" and "0", an enum holding 0 and a checked box, isTrue
                // is false, selection is true, so a clone set to 1 is returned.
                if (isSelected() == isTrue((AxxEnum) value)) return value;

                AxxEnum en = (AxxEnum) value;
                AxxEnum newEnum = (AxxEnum) en.clone();

                if (isSelected()) {
                    setTrue(newEnum);
                } else {
                    setFalse(newEnum);
                }
                return newEnum;
            }
            // For Booleans the "true"/"false" mapping strings play no part; the selection alone
            // decides.
            if (value instanceof Boolean) {
                Boolean newBoolean = null;
                if (isSelected()) newBoolean = new Boolean(true);
                else newBoolean = new Boolean(false);

                return newBoolean;
            }
        }
        return value;
    }

    private void setInitialValue(Object value) {
        if (equalsTrueValue(value)) setSelected(true);

    }

    private boolean equalsTrueValue(Object value) {
        if (value != null && (value instanceof AxxEnum)) {
            AxxEnum val = (AxxEnum) value;
            if (isDigit(trueValue)) {
                if (((Integer) val.getValue()).intValue() == Integer.parseInt(trueValue))
                    return true;
            } else {
                if (((String) val.getValue()).equals(trueValue))
                    return true;
            }
        }
        return false;
    }

    /**
     * A digit-only trueValue is parsed and compared with the enum's Integer value; any other
     * trueValue is compared with the enum's String value, so the enum's value must match that
     * type.
     */
    private boolean isTrue(AxxEnum en) {
        if (isDigit(trueValue)) {
            Integer val = new Integer(trueValue);
            if (val.intValue() == ((Integer) en.getValue()).intValue())
                return true;

        } else if (trueValue.equals((String) en.getValue()))
            return true;
        return false;
    }

    private void setFalse(AxxEnum en) {
        if (isDigit(falseValue)) {
            setIntegerValueInEnum(en, falseValue);
        } else {
            en.setValue(falseValue);
        }
    }

    private void setTrue(AxxEnum en) {
        if (isDigit(trueValue)) {
            setIntegerValueInEnum(en, trueValue);
        } else {
            en.setValue(trueValue);
        }
    }

    /**
     * Returns true only when every character is a digit; for example "12" is treated as numeric
     * and "1a" is not.
     */
    private boolean isDigit(String value) {
        char[] c = value.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (!Character.isDigit(c[i])) return false;
        }
        return true;
    }

    private void setIntegerValueInEnum(AxxEnum en, String value) {
        en.setValue(Integer.parseInt(value));
    }


}
