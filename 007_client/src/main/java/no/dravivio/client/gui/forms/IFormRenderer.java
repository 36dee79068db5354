package no.dravivio.client.gui.forms;

import java.awt.Component;

import javax.swing.JComponent;

/**
 * Shows the value of a form node in a form.
 */
public interface IFormRenderer {

    /**
     * The component showing the value.
     *
     * @param container the form (or element) the component is shown in; may be null
     * @param model the form model
     * @param node the node whose value is shown
     * @param value the value, or null to keep the one shown
     */
    JComponent getFormComponent(Component container, AxxFormModel model, AxxFormNode node, Object value);
}
