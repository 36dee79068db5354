package no.dravivio.client.gui.addressing;

import java.util.EventListener;

/**
 * Receives address changes of a navigation toolbar.
 */
public interface AddressChangeListener extends EventListener {

    void addressChanged(AddressChangeEvent event);
}
