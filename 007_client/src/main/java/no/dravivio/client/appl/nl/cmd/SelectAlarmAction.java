package no.dravivio.client.appl.nl.cmd;

import no.dravivio.client.appl.nl.IAlarmOperations;
import no.dravivio.client.appl.nl.NotificationList;
import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.client.gui.action.AxxParam;
import no.dravivio.client.gui.action.AxxResult;
import no.dravivio.common.val.AxxString;

/**
 * Shows the current alarms and selects the alarm of the given id:
 * "NotificationList.SelectAlarm(id:..)".
 */
public class SelectAlarmAction extends AxxAction {
    private static final long serialVersionUID = 1L;

    public SelectAlarmAction() {
        super("SelectAlarm", "$NotificationList.SELECT_ALARM", "$NotificationList.SELECT_ALARM_DESCR");
    }

    public AxxResult execute(AxxParam params) {
        SelectAlarmParam p = (SelectAlarmParam) params;
        IAlarmOperations ops = (IAlarmOperations) appContext.get("alarmops");
        if (ops == null || p.id.value() == null) {
            return ERROR;
        }
        if (appContext.getDesktopWindow() instanceof NotificationList) {
            ((NotificationList) appContext.getDesktopWindow()).setSelectedPage(NotificationList.CURRENT);
        }
        try {
            return ops.select(Long.parseLong(p.id.value().trim())) ? OK : ERROR;
        } catch (NumberFormatException e) {
            return ERROR;
        }
    }

    /** The id of the alarm. */
    public static class SelectAlarmParam extends AxxParam {
        public AxxString id = AxxString.create(null, null, "The id of the alarm");
    }
}
