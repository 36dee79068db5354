package no.dravivio.mgt.log;

import no.dravivio.mgt.notification.Notification;

/**
 * A log message of the server for the clients' log views. It names the user whose action it is
 * about; a client sees it only with a LoggingPermission for that user.
 */
public class LoggingNotification extends Notification {
    private static final long serialVersionUID = 1L;

    /** The type id of logging notifications. */
    public static final int TYPE_ID = 23;

    private final String user;

    /**
     * @param source  what logged the message
     * @param user    the user the message is about, or null
     * @param message the message
     */
    public LoggingNotification(Object source, String user, String message) {
        super(source);
        this.user = user;
        setAdditionalText(message);
    }

    public String getUser() {
        return user;
    }

    public int getTypeId() {
        return TYPE_ID;
    }
}
