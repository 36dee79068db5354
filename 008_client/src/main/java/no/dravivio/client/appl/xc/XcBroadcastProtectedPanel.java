/*
 * Reuses the broadcast panel for protected broadcast connections, changing the id, the type code
 * given to its table models, the combo type and the SNCP names, requiring the filter combo, and
 * offering SetP and Unprotect besides AddLeg, SetA and SetB.
 */
package no.dravivio.client.appl.xc;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.newxc.cmd.AddLegAction;
import no.dravivio.client.gui.newxc.cmd.SetAAction;
import no.dravivio.client.gui.newxc.cmd.SetBAction;
import no.dravivio.client.gui.newxc.cmd.SetPAction;
import no.dravivio.client.gui.newxc.cmd.UnprotectAction;

public class XcBroadcastProtectedPanel extends XcBroadcastPanel {

	public XcBroadcastProtectedPanel() {
		super("Protected Broadcast", "$XcClient.BROADCAST_XR_DESCR");
		setRequireFilterCombo(true);
	}

	/**
	 * Reaches each XcBroadcastTableModel through createModels in the superclass.
	 */
	public int getType() {
		return 12;
	}

	protected int getComboType() {
		return 60000;
	}

    public String[] getSNCPNames() {
    	return new String[]{"BroadcastSNCP"};
    }

    public AxxAction[] getActions() {
		return new AxxAction[]{
				appContext.getAction(AddLegAction.class),
				appContext.getAction(SetAAction.class),
				appContext.getAction(SetBAction.class),
				appContext.getAction(SetPAction.class),
				appContext.getAction(UnprotectAction.class),
			};
    }

}
