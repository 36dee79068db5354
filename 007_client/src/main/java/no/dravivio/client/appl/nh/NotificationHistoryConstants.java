package no.dravivio.client.appl.nh;

/**
 * Constants shared by the notification history and its operations.
 */
public interface NotificationHistoryConstants {
    /** Name of the application context of the notification history. */
    String APPLICATION_ID = "NotificationHistory";
}
