package no.dravivio.client.gui.forms;

/**
 * A form element other elements can send events to: a node names its targets in its "target"
 * property, and they are told when its value changes or it is used.
 */
public interface ITargetable {

    /**
     * @param source the node the event comes from
     * @param value its value, e.g. the selected row or the command given
     */
    void handleEvent(AxxFormNode source, Object value);
}
