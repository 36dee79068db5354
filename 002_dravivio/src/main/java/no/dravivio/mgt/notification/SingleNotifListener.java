package no.dravivio.mgt.notification;

import java.util.Iterator;
import java.util.List;

/**
 * A listener that handles notifications one by one: several at once are handed to
 * {@link #handleNotification(Notification, Object)} in turn.
 */
public abstract class SingleNotifListener implements NotificationListener {

    public void handleNotifications(List<Notification> notifications, Object handback) {
        Iterator<Notification> iter = notifications.iterator();
        while (iter.hasNext()) {
            handleNotification(iter.next(), handback);
        }
    }
}
