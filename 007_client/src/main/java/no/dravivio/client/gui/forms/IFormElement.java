package no.dravivio.client.gui.forms;

/**
 * The component of a form tag (named in FormElements.xml). It shows its node and tells where it
 * is placed in the form's layout.
 */
public interface IFormElement extends IFormRenderer {

    /**
     * The layout constraints of the element for the node (for the form's grid bag layout).
     */
    Object getConstraints(AxxFormNode node);
}
