package no.dravivio.client.gui.forms.cmd;

import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.IOpenLinks;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.addressing.Address;

/**
 * Opens the link a form table put in the context ("OPENLINK_ADDRESS") in the window of the
 * context.
 */
public class OpenLinkAction extends AxxAction {

    private static final long serialVersionUID = 1L;

    /** Context key of the address to open. */
    public static final String OPENLINK_ADDRESS = "OPENLINK_ADDRESS";

    public OpenLinkAction() {
        this("OpenLink", "Open Link", "Open the referenced object");
    }

    protected OpenLinkAction(String id, String name, String description) {
        super(id, name, null, description, null, (char) 0);
    }

    public AxxResult execute(AxxParam params) {
        Address address = (Address) appContext.get(OPENLINK_ADDRESS);
        DesktopWindow dw = appContext.getDesktopWindow();
        if (address == null || !(dw instanceof IOpenLinks)) {
            return ERROR;
        }
        open((IOpenLinks) dw, address);
        return OK;
    }

    protected void open(IOpenLinks window, Address address) {
        window.openLink(address);
    }
}
