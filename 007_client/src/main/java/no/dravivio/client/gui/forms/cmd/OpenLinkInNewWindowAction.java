package no.dravivio.client.gui.forms.cmd;

import no.dravivio.client.gui.IOpenLinks;
import no.dravivio.client.gui.addressing.Address;

/**
 * Opens the link a form table put in the context ("OPENLINK_ADDRESS") in a new window.
 */
public class OpenLinkInNewWindowAction extends OpenLinkAction {

    private static final long serialVersionUID = 1L;

    public OpenLinkInNewWindowAction() {
        super("OpenLinkInNewWindow", "Open Link in New Window", "Open the referenced object in a new window");
    }

    protected void open(IOpenLinks window, Address address) {
        window.openLinkInNewWindow(address);
    }
}
