package no.dravivio.client.appl.nl;

/**
 * Constants shared by the notification list and its commands.
 */
public interface NotificationListConstants {
    /** Name of the application context of the notification list. */
    String APPLICATION_ID = "NotificationList";
    /** Notification types of the pages: alarms, events, protection switches. */
    int TYPE_ALARM = 7;
    int TYPE_EVENT = 9;
    int TYPE_PROTECTION = 5;
}
