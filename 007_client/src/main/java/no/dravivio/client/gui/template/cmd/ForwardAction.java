package no.dravivio.client.gui.template.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.INavigationOperations;

/**
 * Go forward to the next address: calls forward on the INavigationOperations active in the application context.
 */
public class ForwardAction extends AxxAction {

    private static final long serialVersionUID = 1L;

    public ForwardAction() {
        super("Forward", "Forward", "Forward.gif", "Go forward to the next address", "alt RIGHT", 'F');
    }

    public AxxResult execute(AxxParam params) {
        INavigationOperations ops = (INavigationOperations) appContext.get(INavigationOperations.class);
        if (ops == null) {
            return ERROR;
        }
        ops.forward();
        return OK;
    }
}
