package no.dravivio.mgt.notification.filter;

import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.Notification;

/**
 * Matches events (type 9) whose source is a MOID of the given resource.
 */
public class EventRIDFilter extends RIDFilter {

    private static final long serialVersionUID = 1L;

    public EventRIDFilter(RID rid) {
        super(rid);
    }

    public boolean match(Notification notification) {
        return notification.getTypeId() == EventNotification.TYPE_ID && super.match(notification);
    }
}
