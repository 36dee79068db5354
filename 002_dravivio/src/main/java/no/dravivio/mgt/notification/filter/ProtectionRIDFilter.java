package no.dravivio.mgt.notification.filter;

import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.ProtectionSwitchNotification;

/**
 * Matches protection switches (type 5) whose source is a MOID of the given resource.
 */
public class ProtectionRIDFilter extends RIDFilter {

    private static final long serialVersionUID = 1L;

    public ProtectionRIDFilter(RID rid) {
        super(rid);
    }

    public boolean match(Notification notification) {
        return notification.getTypeId() == ProtectionSwitchNotification.TYPE_ID && super.match(notification);
    }
}
