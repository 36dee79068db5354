package no.dravivio.client.gui.template.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.INavigationOperations;

/**
 * Go to the start address: calls home on the INavigationOperations active in the application context.
 */
public class HomeAction extends AxxAction {

    private static final long serialVersionUID = 1L;

    public HomeAction() {
        super("Home", "Home", "Home.gif", "Go to the start address", "alt HOME", 'H');
    }

    public AxxResult execute(AxxParam params) {
        INavigationOperations ops = (INavigationOperations) appContext.get(INavigationOperations.class);
        if (ops == null) {
            return ERROR;
        }
        ops.home();
        return OK;
    }
}
