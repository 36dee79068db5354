package no.dravivio.client.gui.addressing;

import java.util.EventObject;

/**
 * Tells that the current address of a navigation source moved from one address to another.
 */
public class AddressChangeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private Address previousAddress;
    private Address newAddress;

    public AddressChangeEvent(Object source, Address previousAddress, Address newAddress) {
        super(source);
        this.previousAddress = previousAddress;
        this.newAddress = newAddress;
    }

    public Address getPreviousAddress() {
        return previousAddress;
    }

    public Address getNewAddress() {
        return newAddress;
    }
}
