package no.dravivio.mgt.notification.filter;

import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.Notification;

/**
 * Matches alarms (type 7) whose source is a MOID of the given resource.
 */
public class AlarmRIDFilter extends RIDFilter {

    private static final long serialVersionUID = 1L;

    public AlarmRIDFilter(RID rid) {
        super(rid);
    }

    public boolean match(Notification notification) {
        return notification.getTypeId() == AlarmNotification.TYPE_ID && super.match(notification);
    }
}
