package no.dravivio.client.gui.newxc.cmd;

import no.dravivio.client.appl.xc.XcClientConstants;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Puts the selected free termination points into the second A of the selected double add and drop cross connects.
 */
public class SetA2Action extends AbstractSetAction implements XcClientConstants {
    private static final long serialVersionUID = 1L;

    public static final String ID = "SetA2";

    public SetA2Action() {
        super(ID, STR_SETA2, "SetA.gif", STR_SETA2_DESCR, null, STR_SETA2_MNEMONIC);
    }

    public AxxResult execute(AxxParam param) {
        return setColumn("A2");
    }
}
