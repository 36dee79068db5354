/*
 * An event whose source is the AxxFormModel and which may name the affected node; the one-argument
 * constructor leaves the node null.
 */
package no.dravivio.client.gui.forms;

import java.util.EventObject;

public class AxxFormModelEvent extends EventObject {
    private AxxFormNode node;

    protected AxxFormModelEvent(AxxFormModel model) {
        this(model, null);
    }

    protected AxxFormModelEvent(AxxFormModel model, AxxFormNode node) {
        super(model);
        this.node = node;
    }
    public AxxFormNode getNode() {
        return node;
    }
}
