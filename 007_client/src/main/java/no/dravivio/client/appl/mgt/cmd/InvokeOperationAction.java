package no.dravivio.client.appl.mgt.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxString;
import no.dravivio.mgt.MOID;

/**
 * Invokes an operation without arguments on a managed object:
 * "Mgt.InvokeOperation(moid:'..',operation:'..')". A result is shown to the user; a failure is
 * logged and shown.
 */
public class InvokeOperationAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public InvokeOperationAction() {
        super("InvokeOperation", "Invoke Operation", "Invoke an operation of a managed object");
    }

    public AxxResult execute(AxxParam params) {
        InvokeOperationParam p = (InvokeOperationParam) params;
        String operation = p.operation.value();
        try {
            MOID moid = MOID.createMOID(p.moid.value());
            Object result = MgtUtil.getInstance().getMgtService().invoke(moid, operation, null, null);
            if (result != null) {
                appContext.showMessageDialog(operation + ": " + result);
            }
            return new AxxResult(result);
        } catch (Throwable t) {
            String msg = "Unable to invoke " + operation;
            Logger.getLogger().warn(msg, t);
            appContext.showErrorDialog(msg + ".\nSee log for more details.");
            return AxxResult.error(msg);
        }
    }

    /** The managed object and the operation. */
    public static class InvokeOperationParam extends AxxParam {
        public AxxString moid = AxxString.create(null, null, "Managed Object Id");
        public AxxString operation = AxxString.create(null, null, "Operation name");
    }
}
