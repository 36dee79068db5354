/*
 * Menu action that starts commissioning for the network element currently selected in the shared
 * environment. It chooses one of two command strings by element type and runs it through the
 * command manager.
 */
package no.dravivio.client.appl.commissioning;

import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.mgt.MOID;

public class CommissioningWizardAction extends AxxAction {

    public CommissioningWizardAction() {
        super("RunWizard", "$Desktop.COMMISSIONING_WIZARD", "Start the Commisioning Wizard");
    }

    @Override
    public AxxResult execute(AxxParam p) {
        // With no selected equipment nothing is run and ERROR is returned.
        MOID selected_ne = (MOID)Env.getInstance().getObject("EQUIPMENT.MOID");
        if (selected_ne!=null) {
            String neType = MgtUtil.getInstance().getNeType(selected_ne);
            String action;
            // Types starting with "OMS1410" run the workflow form, which gets the selected MOID
            // through the %env% placeholder; every other type opens the single-view wizard, which
            // is disposed on close.
            if (neType.startsWith("OMS1410")) {
                action = "FormWizard.Run(address:'../res/workflows/comWiz.workflow?moid=\\'%env.EQUIPMENT.MOID%\\'')";
            } else {
                action = "CommissioningWizard.Run(views:single,onClose:dispose)";
            }
            CommandManager.getInstance().execute(action, ApplicationManager.getInstance().getContext());
            return OK;
        }
        return ERROR;
    }
}
