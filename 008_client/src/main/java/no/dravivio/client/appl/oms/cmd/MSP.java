/*
 * Action that creates or deletes an MSP object for the managed object named by a MOID. execute
 * builds a proxy for the MOID, then branches on whether it is an MSP holder or an MSP itself.
 * Create works only on a holder that has no MSP yet, while delete works on a holder that has one
 * or directly on an MSP. A failed check comes back as an error result, and exceptions are shown in
 * a dialog and printed.
 */
package no.dravivio.client.appl.oms.cmd;

import no.dravivio.client.gui.ExceptionDialog;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.val.AxxString;
import no.dravivio.im.common.sdh.MSPHolderMBean;
import no.dravivio.im.common.sdh.MSPMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;

public class MSP extends AxxAction
{
	public MSP()
	{
		super("MSP", "MSP", null, "Handles MSP", "", ' ');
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
			MSPMBean msp = null;

			// If the proxy is neither type, both stay null and no command has any effect.
			if (mo instanceof MSPHolderMBean)
				sdh = (MSPHolderMBean) mo;
			else if (mo instanceof MSPMBean)
				msp = (MSPMBean) mo;

			// Create needs a holder, so a MOID that names an MSP does nothing here.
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
			else if (cmd.equals("delete"))
			{
				// Delete on a holder checks for an existing MSP first, so a second delete returns
				// an error result instead of calling deleteMsp.
				if (sdh != null)
				{
					if (sdh.fetchMsp() != null)
						sdh.deleteMsp();
					else
						result = AxxResult.error("This SDH port has no MSP object");
				}
				else if (msp != null)
				{
					// A MOID that names the MSP itself is deleted directly, with no existence
					// check.
					msp.deleteMSP();
				}
			}
		}
		catch (Exception e)
		{
			ExceptionDialog.showDialog(appContext.getDialogParent(), "MSP error", "Unable to run the MSP action", e);
			e.printStackTrace();
		}

		// Null covers success, an ignored command, and a failure already shown in the dialog.
		return result;
	}

	public static class OpenParam extends AxxParam
	{
		public AxxString command = AxxString.create("", null, "create or delete");
		public AxxString moid = AxxString.create("", null, "MOID");
	}
}
