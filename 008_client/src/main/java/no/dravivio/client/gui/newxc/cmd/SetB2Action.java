package no.dravivio.client.gui.newxc.cmd;

import no.dravivio.client.appl.xc.XcClientConstants;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Puts the selected free termination points into the second B of the selected double add and drop cross connects.
 */
public class SetB2Action extends AbstractSetAction implements XcClientConstants {
    private static final long serialVersionUID = 1L;

    public static final String ID = "SetB2";

    public SetB2Action() {
        super(ID, STR_SETB2, "SetB.gif", STR_SETB2_DESCR, null, STR_SETB2_MNEMONIC);
    }

    public AxxResult execute(AxxParam param) {
        return setColumn("B2");
    }
}
