package no.dravivio.client.appl.nl.cmd;

import no.dravivio.client.appl.nl.IAlarmOperations;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;

/**
 * Acknowledges the selected alarms of the notification list.
 */
public class AckAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public AckAction() {
        super("Ack", "$NotificationList.ACK", "Ack.gif", "$NotificationList.ACK_DESCR", "control K", 'A');
    }

    public AxxResult execute(AxxParam params) {
        IAlarmOperations ops = (IAlarmOperations) appContext.get("alarmops");
        if (ops == null) {
            return ERROR;
        }
        ops.ack();
        return OK;
    }
}
