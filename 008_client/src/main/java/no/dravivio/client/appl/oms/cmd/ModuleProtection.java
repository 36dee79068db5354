package no.dravivio.client.appl.oms.cmd;

import no.dravivio.client.gui.ExceptionDialog;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.val.AxxString;
import no.dravivio.mgt.MOID;

/**
 * Equipment (module) protection of a slot: "create" protects the module of the slot with the
 * module of the next slot (operation protectEquipment of the slot), "delete" removes the
 * protection (unprotectEquipment).
 */
public class ModuleProtection extends AxxAction
{
	public ModuleProtection()
	{
		super("ModuleProtection", "ModuleProtection", null, "Handles module protection", "", ' ');
	}

	public AxxResult execute(AxxParam params)
	{
		OpenParam p = (OpenParam) params;
		String cmd = p.command.value();
		String operation;
		if ("create".equals(cmd))
			operation = "protectEquipment";
		else if ("delete".equals(cmd))
			operation = "unprotectEquipment";
		else
			return AxxResult.error("Unknown module protection command: " + cmd);

		try
		{
			MOID slot = MOID.createMOID(p.moid.value());
			MgtUtil.getInstance().getMgtService().invoke(slot, operation, new Object[0], new String[0]);
			return AxxResult.OK;
		}
		catch (Exception e)
		{
			ExceptionDialog.showDialog(appContext.getDialogParent(), "Module protection error",
				"Unable to run the module protection action", e);
			return AxxResult.error(e.getMessage());
		}
	}

	public static class OpenParam extends AxxParam
	{
		public AxxString command = AxxString.create("", null, "create or delete");
		public AxxString moid = AxxString.create("", null, "MOID of the slot");
	}
}
