package no.dravivio.client.appl.mgt.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxString;
import no.dravivio.mgt.MOID;

/**
 * Sets the management state of a managed object (its "Management" attribute) to a state named
 * by its label: "Mgt.SetManagement(moid:'..',state:'..')".
 */
public class SetManagementAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    /** The attribute holding the management state. */
    public static final String ATTRIBUTE = "Management";

    public SetManagementAction() {
        super("SetManagement", "Set Management", "Set the management state of a managed object");
    }

    public AxxResult execute(AxxParam params) {
        SetManagementParam p = (SetManagementParam) params;
        try {
            MOID moid = MOID.createMOID(p.moid.value());
            Object value = MgtUtil.getInstance().getAttribute(moid, ATTRIBUTE);
            if (value instanceof AxxEnum) {
                ((AxxEnum) value).setValue(p.state.value());
            } else {
                value = p.state.value();
            }
            MgtUtil.getInstance().setAttribute(moid, ATTRIBUTE, value);
            return OK;
        } catch (Throwable t) {
            String msg = "Unable to set the management state";
            Logger.getLogger().warn(msg, t);
            appContext.showErrorDialog(msg + ".\nSee log for more details.");
            return AxxResult.error(msg);
        }
    }

    /** The managed object and the new state's label. */
    public static class SetManagementParam extends AxxParam {
        public AxxString moid = AxxString.create(null, null, "Managed Object Id");
        public AxxString state = AxxString.create(null, null, "Management state");
    }
}
