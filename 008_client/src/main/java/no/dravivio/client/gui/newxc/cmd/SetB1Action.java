package no.dravivio.client.gui.newxc.cmd;

import no.dravivio.client.appl.xc.XcClientConstants;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Puts the selected free termination points into the first B of the selected double add and drop cross connects.
 */
public class SetB1Action extends AbstractSetAction implements XcClientConstants {
    private static final long serialVersionUID = 1L;

    public static final String ID = "SetB1";

    public SetB1Action() {
        super(ID, STR_SETB1, "SetB.gif", STR_SETB1_DESCR, null, STR_SETB1_MNEMONIC);
    }

    public AxxResult execute(AxxParam param) {
        return setColumn("B1");
    }
}
