package no.dravivio.client.appl.viewer.cmd;

import no.dravivio.client.appl.viewer.Viewer;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.common.val.AxxString;

/**
 * Opens an address in the viewer: "Viewer.Open(address:'object://..')".
 */
public class OpenAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public OpenAction() {
        super("Open", "$Viewer.OPEN", "Open.gif", "$Viewer.OPEN_DESCR", null, 'O');
    }

    public AxxResult execute(AxxParam params) {
        OpenParam p = (OpenParam) params;
        String address = p.address.value();
        if (address == null || !(appContext.getDesktopWindow() instanceof Viewer)) {
            return ERROR;
        }
        Address result = ((Viewer) appContext.getDesktopWindow()).open(new Address(address));
        return new AxxResult(result);
    }

    /** The address to open. */
    public static class OpenParam extends AxxParam {
        public AxxString address = AxxString.create(null, null, "The address to open");
    }
}
