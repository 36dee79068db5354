package no.dravivio.mgt.notification.filter;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.notification.AVCNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;

/**
 * Matches attribute value changes of one MBean.
 */
public class AVCFilter implements NotificationFilter {

    private static final long serialVersionUID = 1L;

    private final MOID moid;

    public AVCFilter(MOID moid) {
        this.moid = moid;
    }

    public boolean match(Notification notification) {
        return notification.getTypeId() == AVCNotification.TYPE_ID && moid.equals(notification.getSource());
    }
}
