package no.dravivio.client.gui.newxc.cmd;

import no.dravivio.client.appl.xc.XcClientConstants;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Puts the structure of the selected free termination point into the internal termination point of the selected cross connects.
 */
public class SetInternalTPAction extends AbstractSetAction implements XcClientConstants {
    private static final long serialVersionUID = 1L;

    public static final String ID = "SetInternalTP";

    public SetInternalTPAction() {
        super(ID, STR_SETINTERNALTP, "SetInternalTP.gif", STR_SETINTERNALTP_DESCR, null, (char) 0);
    }

    public AxxResult execute(AxxParam param) {
        return setColumn("InternalTp");
    }
}
