package no.dravivio.client.gui.newxc.cmd;

import no.dravivio.client.appl.xc.XcClientConstants;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Puts the selected free termination points into the first A of the selected double add and drop cross connects.
 */
public class SetA1Action extends AbstractSetAction implements XcClientConstants {
    private static final long serialVersionUID = 1L;

    public static final String ID = "SetA1";

    public SetA1Action() {
        super(ID, STR_SETA1, "SetA.gif", STR_SETA1_DESCR, null, STR_SETA1_MNEMONIC);
    }

    public AxxResult execute(AxxParam param) {
        return setColumn("A1");
    }
}
