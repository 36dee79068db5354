package no.dravivio.client.appl.nl.cmd;

import no.dravivio.client.appl.nl.IAlarmOperations;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Empties the trace page shown in the notification list.
 */
public class ClearAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public ClearAction() {
        super("Clear", "$NotificationList.CLEAR", "Clear.gif", "$NotificationList.CLEAR_DESCR", null, 'l');
    }

    public AxxResult execute(AxxParam params) {
        IAlarmOperations ops = (IAlarmOperations) appContext.get("alarmops");
        if (ops == null) {
            return ERROR;
        }
        ops.clear();
        return OK;
    }
}
