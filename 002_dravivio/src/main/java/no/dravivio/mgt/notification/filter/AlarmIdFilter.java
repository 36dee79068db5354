package no.dravivio.mgt.notification.filter;

import java.util.Set;

import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;

/**
 * Matches alarms whose alarm id is one of the given ids.
 */
public class AlarmIdFilter implements NotificationFilter {

    private static final long serialVersionUID = 1L;

    private final Set alarmIds;

    public AlarmIdFilter(Set alarmIds) {
        this.alarmIds = alarmIds;
    }

    public boolean match(Notification notification) {
        return notification.getTypeId() == AlarmNotification.TYPE_ID && alarmIds != null
                && alarmIds.contains(((AlarmNotification) notification).getAlarmId());
    }
}
