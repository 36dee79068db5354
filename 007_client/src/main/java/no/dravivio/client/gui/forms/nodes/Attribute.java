package no.dravivio.client.gui.forms.nodes;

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
     * Properties accepted on an attribute node.
     */
    public String[] getAvailableProperties() {
        return new String[] {"id", "title", "icon", "tooltip", "x", "y", "width", "height", "anchor", "fill", "weight", "insets"};
    }
}
