package no.dravivio.client.gui;

import javax.swing.JRadioButtonMenuItem;

import no.dravivio.client.gui.addressing.Address;

/**
 * A radio menu item standing for an address, showing its label (or the address itself).
 */
public class AxxAddressRadioButtonMenuItem extends JRadioButtonMenuItem
{
    private final Address address;

    public AxxAddressRadioButtonMenuItem(Address address)
    {
        super(address.getLabel() != null ? address.getLabel() : address.toString(), address.getIcon());
        this.address = address;
    }

    public Address getAddress()
    {
        return address;
    }
}
