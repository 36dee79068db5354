package no.dravivio.mgt.notification;

import no.dravivio.mgt.MBeanNotificationInfo;

/**
 * Sends notifications to the listeners added to it.
 */
public interface NotificationBroadcaster {

    /**
     * @param listener gets the notifications the filter matches
     * @param filter null for all notifications
     * @param handback given back to the listener with each notification
     */
    void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback);

    void removeNotificationListener(NotificationListener listener);

    MBeanNotificationInfo[] getNotificationInfo();
}
