package no.dravivio.client.gui.map;

/**
 * What a map object does when its data source reports a change.
 */
public interface IBehavior {
    /** The behavior's name as the designer shows it. */
    String getName();

    void handleChange(DynamicMapEvent event);
}
