package no.dravivio.client.gui.addressing;

/**
 * Something that shows the object of an address and can hand addresses on to another addressable.
 */
public interface IAddressable {

    Address getAddress();

    void setAddress(Address address);

    /**
     * Opens the address and returns the address actually shown.
     */
    Address handleAddress(Address address);

    IAddressable getAddressable();

    void setAddressable(IAddressable addressable);
}
