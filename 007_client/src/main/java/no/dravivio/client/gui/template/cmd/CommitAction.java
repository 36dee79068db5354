package no.dravivio.client.gui.template.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.IDbOperations;

/**
 * Write the changes to the network: calls save on the IDbOperations active in the application context.
 */
public class CommitAction extends AxxAction {

    private static final long serialVersionUID = 1L;

    public CommitAction() {
        super("Commit", "Commit", "Commit.gif", "Write the changes to the network", "", 'M');
    }

    public AxxResult execute(AxxParam params) {
        IDbOperations ops = (IDbOperations) appContext.get(IDbOperations.class);
        if (ops == null) {
            return ERROR;
        }
        ops.save();
        return OK;
    }
}
