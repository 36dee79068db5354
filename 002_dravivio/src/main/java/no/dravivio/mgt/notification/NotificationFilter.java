package no.dravivio.mgt.notification;

import java.io.Serializable;

/**
 * Decides which notifications a listener gets.
 */
public interface NotificationFilter extends Serializable {

    /**
     * @return true if the listener shall get the notification
     */
    boolean match(Notification notification);
}
