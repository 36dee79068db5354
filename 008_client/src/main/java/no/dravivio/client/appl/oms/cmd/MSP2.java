/*
 * Like MSP, but it accepts only MOIDs that resolve to an MSP holder, for both create and delete.
 * Each command first checks whether the holder already has an MSP and returns an error result when
 * that state is wrong. Exceptions are shown in a dialog and printed.
 */
package no.dravivio.client.appl.oms.cmd;

import no.dravivio.client.gui.ExceptionDialog;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.val.AxxString;
import no.dravivio.im.common.sdh.MSPHolderMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;

public class MSP2 extends AxxAction
{
	public MSP2()
	{
		super("MSP2", "MSP2", null, "Handles MSP", "", ' ');
	}

	public AxxResult execute(AxxParam params)
	{
		AxxResult result = null;
		OpenParam p = (OpenParam) params;

		try
		{
			String cmd = p.command.value();

			MOID moid = MOID.createMOID(p.moid.value());
			Mo mo = MBeanProxy.createInstance(moid, MgtUtil.getInstance().getMgtService());
			MSPHolderMBean sdh = null;

			// Any other object type leaves sdh null, so neither command runs and null is returned.
			if (mo instanceof MSPHolderMBean)
				sdh = (MSPHolderMBean) mo;

			if (cmd.equals("create") && sdh != null)
			{
				// Check if already exists a MSP object
				if (sdh.fetchMsp() == null)
				{
					sdh.createMsp();
				}
				else
				{
					result = AxxResult.error("This SDH port already has an MSP object");
				}
			}
			else if (cmd.equals("delete") && sdh != null)
			{
				// Deleting a holder with no MSP returns an error result, for example when the same
				// delete is run twice.
				if (sdh.fetchMsp() != null)
					sdh.deleteMsp();
				else
					result = AxxResult.error("This SDH port has no MSP object");
			}
		}
		catch (Exception e)
		{
			ExceptionDialog.showDialog(appContext.getDialogParent(), "MSP error", "Unable to run the MSP action", e);
			e.printStackTrace();
		}

		// A non-null result appears only from the two precondition checks.
		return result;
	}

	public static class OpenParam extends AxxParam
	{
		public AxxString command = AxxString.create("", null, "create or delete");
		public AxxString moid = AxxString.create("", null, "MOID");
	}
}
