package no.dravivio.client.gui.template.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.INavigationOperations;

/**
 * Go back to the previous address: calls back on the INavigationOperations active in the application context.
 */
public class BackAction extends AxxAction {

    private static final long serialVersionUID = 1L;

    public BackAction() {
        super("Back", "Back", "Back.gif", "Go back to the previous address", "alt LEFT", 'B');
    }

    public AxxResult execute(AxxParam params) {
        INavigationOperations ops = (INavigationOperations) appContext.get(INavigationOperations.class);
        if (ops == null) {
            return ERROR;
        }
        ops.back();
        return OK;
    }
}
