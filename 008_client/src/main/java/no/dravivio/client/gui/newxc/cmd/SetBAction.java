package no.dravivio.client.gui.newxc.cmd;

import no.dravivio.client.appl.xc.XcClientConstants;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Puts the selected free termination points into the B end of the selected cross connects.
 */
public class SetBAction extends AbstractSetAction implements XcClientConstants {
    private static final long serialVersionUID = 1L;

    public static final String ID = "SetB";

    public SetBAction() {
        super(ID, STR_SETB, "SetB.gif", STR_SETB_DESCR, "control shift B", STR_SETB_MNEMONIC);
    }

    public AxxResult execute(AxxParam param) {
        return setColumn("B");
    }
}
