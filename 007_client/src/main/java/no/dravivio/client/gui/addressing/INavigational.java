package no.dravivio.client.gui.addressing;

/**
 * The source of an address in the navigation history; going back or forward sets the address on
 * it again.
 */
public interface INavigational {

    void setAddress(Address address);
}
