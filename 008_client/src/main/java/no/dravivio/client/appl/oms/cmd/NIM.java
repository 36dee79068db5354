/*
 * Action that adds or removes a NIM on a container given by MOID. execute proxies the MOID and
 * proceeds only if it is a NIM container. Create checks first for an existing NIM and then whether
 * the container can have one, returning an error result if either check fails. Delete removes the
 * NIM only if one exists. Exceptions are shown in a dialog and printed.
 */
package no.dravivio.client.appl.oms.cmd;

import no.dravivio.client.gui.ExceptionDialog;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.val.AxxString;
import no.dravivio.im.tech.sdh.NIMContainersMBean;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;

public class NIM extends AxxAction
{
	public NIM()
	{
		super("NIM", "NIM", null, "Handles NIM", "", ' ');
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
			NIMContainersMBean container = null;

			if (mo instanceof NIMContainersMBean)
				container = (NIMContainersMBean) mo;

			if (cmd.equals("create") && container != null)
			{
				// The order of the checks decides the message. A container that already has a NIM
				// reports that, even if it also could not have one.
				if (container.hasNIM())
					result = AxxResult.error("This container already has a NIM object");
				else if (!container.canHaveNIM())
					result = AxxResult.error("This container can not have a NIM due to structuring");
				else
					container.createNim();
			}
			else if (cmd.equals("delete") && container != null)
			{
				// Deleting a container with no NIM is a silent no-op, not an error result as in
				// create.
				if (container.hasNIM())
					container.deleteNim();
			}
		}
		catch (Exception e)
		{
			ExceptionDialog.showDialog(appContext.getDialogParent(), "NIM error", "Unable to run the NIM action", e);
			e.printStackTrace();
		}

		// Null also comes back for non-container MOIDs and unknown commands.
		return result;
	}

	public static class OpenParam extends AxxParam
	{
		public AxxString command = AxxString.create("", null, "create or delete");
		public AxxString moid = AxxString.create("", null, "MOID");
	}
}
