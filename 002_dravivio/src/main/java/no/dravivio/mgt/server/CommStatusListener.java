package no.dravivio.mgt.server;

import no.dravivio.common.as.SessionId;

/**
 * Told when the communication with the other side of a session fails, and when notifications to a
 * client had to be dropped.
 */
public interface CommStatusListener {

    /**
     * @return the id of the session this listener stands for
     */
    SessionId getId();

    /**
     * Called once when a remote call failed in a way that ends the session.
     *
     * @param ex the failure
     */
    void commFailed(Exception ex);

    /**
     * Called when notifications queued for a client were dropped.
     *
     * @param event tells the handler that dropped them and how many
     */
    void notificationDropped(NotificationDropEvent event);
}
