package no.dravivio.client.gui.forms.nodes;

import no.dravivio.client.gui.forms.AxxFormModel;
import no.dravivio.client.gui.forms.AxxFormNode;

/**
 * Node of one attribute of the form's object: its "id" names the attribute, whose value the node
 * holds.
 */
public class Attribute extends AxxFormNode {

    public Attribute() {
        setTag("attribute");
    }

    /**
     * False: the value is fetched with the other attributes of the node's object (AxxFormModel
     * batches the nodes whose fetch returns false).
     */
    public boolean fetch(AxxFormModel model) throws Exception {
        return false;
    }

    /**
     * False: the edited value is set with the other attributes of the node's object (AxxFormModel
     * batches the nodes whose commit returns false).
     */
    public boolean commit(AxxFormModel model) throws Exception {
        return false;
    }

    /**
     * Properties accepted on an attribute node.
     */
    public String[] getAvailableProperties() {
        return new String[] {"id", "title", "icon", "tooltip", "x", "y", "width", "height", "anchor", "fill", "weight", "insets"};
    }
}
