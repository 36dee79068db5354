package no.dravivio.mgt.notification;

import java.util.EventListener;
import java.util.List;

/**
 * Receives notifications from a {@link NotificationBroadcaster}.
 */
public interface NotificationListener extends EventListener {

    /**
     * @param notification the notification
     * @param handback the object given when the listener was added
     */
    void handleNotification(Notification notification, Object handback);

    /**
     * Several notifications at once, in the order they were sent.
     */
    void handleNotifications(List<Notification> notifications, Object handback);
}
