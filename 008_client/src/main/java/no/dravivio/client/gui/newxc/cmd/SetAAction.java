package no.dravivio.client.gui.newxc.cmd;

import no.dravivio.client.appl.xc.XcClientConstants;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Puts the selected free termination points into the A end of the selected cross connects.
 */
public class SetAAction extends AbstractSetAction implements XcClientConstants {
    private static final long serialVersionUID = 1L;

    public static final String ID = "SetA";

    public SetAAction() {
        super(ID, STR_SETA, "SetA.gif", STR_SETA_DESCR, "control shift A", STR_SETA_MNEMONIC);
    }

    public AxxResult execute(AxxParam param) {
        return setColumn("A");
    }
}
