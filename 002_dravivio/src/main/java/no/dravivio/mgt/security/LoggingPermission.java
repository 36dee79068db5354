package no.dravivio.mgt.security;

import no.dravivio.mgt.log.LoggingNotification;

/**
 * Permission to read the log messages about a user. The name is the user id (a pattern in a
 * policy, see {@link NegatablePermission}); the action is "read".
 */
public class LoggingPermission extends NegatablePermission {
    private static final long serialVersionUID = 1L;

    private transient LoggingNotification notification;

    public LoggingPermission(String name, String actions) {
        super(name, actions);
    }

    /**
     * The permission to read one log message about a user.
     */
    public LoggingPermission(String user, LoggingNotification notification) {
        super(user, "read");
        this.notification = notification;
    }

    public LoggingNotification getNotification() {
        return notification;
    }
}
