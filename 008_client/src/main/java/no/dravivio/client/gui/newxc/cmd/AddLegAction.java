package no.dravivio.client.gui.newxc.cmd;

import no.dravivio.client.appl.xc.XcClientConstants;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Adds the selected free termination points as legs of the selected broadcast cross connect.
 */
public class AddLegAction extends AbstractSetAction implements XcClientConstants {
    private static final long serialVersionUID = 1L;

    public static final String ID = "AddLeg";

    public AddLegAction() {
        super(ID, STR_ADDLEG, "AddLeg.gif", STR_ADDLEG_DESCR, "control L", STR_ADDLEG_MNEMONIC);
    }

    public AxxResult execute(AxxParam param) {
        return setColumn("Leg");
    }
}
