package no.dravivio.client.appl.nl.cmd;

import no.dravivio.client.appl.nl.IAlarmOperations;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Removes the selected alarms that are not clearable from the current alarms.
 */
public class RemoveAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public RemoveAction() {
        super("Remove", "$NotificationList.REMOVE", null, "$NotificationList.REMOVE_DESCR", null, 'R');
    }

    public AxxResult execute(AxxParam params) {
        IAlarmOperations ops = (IAlarmOperations) appContext.get("alarmops");
        if (ops == null) {
            return ERROR;
        }
        ops.remove();
        return OK;
    }
}
