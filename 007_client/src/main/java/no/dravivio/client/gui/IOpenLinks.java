package no.dravivio.client.gui;

import no.dravivio.client.gui.addressing.Address;

/**
 * A window that opens links, in itself or in a new window.
 */
public interface IOpenLinks
{
    void openLink(Address address);

    void openLinkInNewWindow(Address address);
}
