package no.dravivio.client.appl.nl.cmd;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.client.gui.template.IRefreshOperations;

/**
 * Shown enabled when the network elements of the "All" scope have changed: the list then
 * misses alarms until it is refreshed, which this action does.
 */
public class RefreshWarningAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public RefreshWarningAction() {
        super("RefreshWarning", "$NotificationList.REFRESH_WARNING", "Warning.gif",
                "$NotificationList.REFRESH_WARNING_DESCR", null, ' ');
    }

    public AxxResult execute(AxxParam params) {
        IRefreshOperations ops = (IRefreshOperations) appContext.get(IRefreshOperations.class);
        if (ops == null) {
            return ERROR;
        }
        ops.refresh();
        setEnabled(false);
        return OK;
    }
}
