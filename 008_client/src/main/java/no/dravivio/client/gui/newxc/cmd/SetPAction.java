package no.dravivio.client.gui.newxc.cmd;

import no.dravivio.client.appl.xc.XcClientConstants;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Puts the selected free termination points into the protection of the selected cross connects.
 */
public class SetPAction extends AbstractSetAction implements XcClientConstants {
    private static final long serialVersionUID = 1L;

    public static final String ID = "SetProtection";

    public SetPAction() {
        super(ID, STR_SETPROT, "SetProtection.gif", STR_SETPROT_DESCR, "control shift P", STR_SETPROT_MNEMONIC);
    }

    public AxxResult execute(AxxParam param) {
        return setColumn("Protection");
    }
}
