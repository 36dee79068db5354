package no.dravivio.client.gui;

import java.awt.Component;

/**
 * An object shown in the right part of a {@link ContentPanel}.
 */
public interface IContentObject
{
    /**
     * The features the network element must have for the object to be shown; null when it
     * needs none.
     */
    String[] getFeatures();

    /**
     * The component showing the object.
     */
    Component getComponent();
}
