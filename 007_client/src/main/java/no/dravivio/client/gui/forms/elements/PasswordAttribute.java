/*
 * Attribute variant whose editor is a password cell. createEditorFor builds the cell and, when it
 * is an IFormEditor, adds an action listener and a focus-loss listener that copy changed values to
 * the node and mark it edited. On the first getFormComponent call with no value, the renderer
 * shows the node's "value" property or five stars as a placeholder, and the focus-loss listener
 * skips that placeholder so it is not stored. Calls with a value pass that value to the renderer.
 */
package no.dravivio.client.gui.forms.elements;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.UIManager;

import no.dravivio.client.gui.GUIConstants;
import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;
import no.dravivio.client.gui.forms.IFormEditor;
import no.dravivio.client.gui.forms.IFormElement;
import no.dravivio.client.gui.table.AxxTablePasswordCell;
import no.dravivio.client.gui.table.PropertyConstraint;

/**
 * Similar to Attribute, but with stars masking the passwords
 */
public class PasswordAttribute extends Attribute implements IFormElement {

    private static final long serialVersionUID = 6021169651601481358L;

    /**
     * Static, so it is shared by every instance, and each first-time creation with a null value
     * overwrites it.
     */
    public static String defaultVal;

    /**
     * The placeholder shown by this instance.
     */
    private String placeholder;

    protected JComponent createEditorFor(Container parent, AxxFormModel model, final AxxFormNode node, PropertyConstraint pc)
            throws Exception {

        renderer = new AxxTablePasswordCell();

        // A renderer that is not an IFormEditor is returned without listeners.
        if (renderer instanceof IFormEditor) {
            ((IFormEditor) renderer).addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Object value = ((IFormEditor) renderer).getCellEditorValue();
                    Object oldValue = node.getValue();

                    // An action event writes the editor value when it is non-null and differs from
                    // the node's current value.
                    if (oldValue != value && value != null && !value.equals(oldValue)) {
                        node.setValue(value);
                        node.setEdited(true);
                    }
                }
            });

            JComponent c = renderer.getFormComponent(parent, model, node, null);
            c.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    Object value = ((IFormEditor) renderer).getCellEditorValue();
                    Object oldValue = node.getValue();

                    // On focus loss the placeholder text is ignored, so leaving an untouched field
                    // does not overwrite the node.
                    if (value != null && !value.equals(oldValue) && !value.equals(placeholder)) {
                        if (oldValue != value) {
                            node.setValue(value);
                            node.setEdited(true);
                        }
                    }
                }
            });

            return c;
        }

        return (JComponent) renderer;
    }

    public JComponent getFormComponent(Component parent, AxxFormModel model, AxxFormNode node, Object value) {

        JComponent comp = null;

        // initialized comes from Attribute and makes the editor get created only once.
        if (!initialized) {
            create((Container) parent, model, node);

            // if the password is not set, show the node's default value or stars
            if (value == null) {
                defaultVal = (String) node.getProperty("value");
                if (defaultVal == null) {
                    defaultVal = "*****";
                }
                placeholder = defaultVal;
                comp = renderer.getFormComponent(parent, model, node, defaultVal);
            }

            initialized = true;
        }

        // When the element is already initialized and no value is passed, comp stays null and null
        // is returned.
        if (value != null) {
            comp = renderer.getFormComponent(parent, model, node, value);
        }

        // Edited nodes are drawn in the edit colour, and others use the look-and-feel text field
        // colour.
        setForeground(node.isEdited() ? GUIConstants.EDIT_COLOR : UIManager.getColor("TextField.foreground"));

        return comp;
    }
}
