/*
 * Action that creates or deletes a LAG through the LAG root bean found for the resource of a given
 * MOID. execute reads the command and MOID strings from an OpenParam, looks up the root by
 * resource id, gets a proxy for it and calls create or delete on it. Any failure ends in an error
 * dialog, and the method returns null in every case.
 */
package no.dravivio.client.appl.oms.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.val.AxxString;
import no.dravivio.im.IMLookup;
import no.dravivio.im.tech.bridge.LAGRootMBean;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MOID;

public class LAG extends AxxAction
{
	private static final String LAGROOT_BEAN = "no.dravivio.im.tech.bridge.LAGRoot";

	public LAG()
	{
		super("LAG", "LAG", null, "Handles LAG", "", ' ');
	}

	public AxxResult execute(AxxParam params)
	{
		AxxResult result = null;
		OpenParam p = (OpenParam) params;

		try
		{
			String cmd = p.command.value();

			MOID lagmoid = MOID.createMOID(p.moid.value());
			// The query MOID names the LAG root class with the same resource id as the given MOID,
			// so queryOne resolves the root bean for that resource.
			MOID qm = new MOID(LAGROOT_BEAN, null, lagmoid.getResourceId());
			MOID queryResult = IMLookup.queryOne(qm);
			LAGRootMBean lrm = (LAGRootMBean)MgtUtil.getInstance().getMBeanProxy(queryResult);

			if (lrm != null)
			{
				// A null proxy or any command other than "create" or "delete" does nothing. Create
				// takes no argument, while delete passes the MOID it was given.
				if (cmd.equals("create"))
					lrm.createLAG();
				else if (cmd.equals("delete"))
					lrm.deleteLAG(lagmoid);
			}
		}
		catch (Exception e)
		{
			String msg = "Unable to run the LAG action";
			if (e instanceof AttributesOperationException)
			{
				String errMsg = e.getMessage();
				// An AttributesOperationException whose message contains "No entries in table" is
				// shown as the LAG limit being reached. Other such exceptions get their message
				// appended, and all other exceptions show only the generic text.
				if (errMsg.indexOf("No entries in table") >= 0)
					msg = "Maximum number of LAGs exceeded!";
				else
					msg += "\n\n" + e.getMessage();
			}
			appContext.showErrorDialog("LAG error", msg);
		}

		return result;
	}

	public static class OpenParam extends AxxParam
	{
		public AxxString command = AxxString.create("", null, "create or delete");
		public AxxString moid = AxxString.create("", null, "MOID");
	}
}
