package no.dravivio.mgt.notification;

import no.dravivio.common.db.ResourceModificationEvent;

/**
 * A resource of the database was created (state 0), modified (1) or deleted (2) (type 32); the
 * source is its full path.
 */
public class DBResourceModNotification extends Notification {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_ID = 32;

    private final int state;
    private final String fullResourcePath;

    public DBResourceModNotification(ResourceModificationEvent event, long sequenceNumber) {
        super(event.getFullResourcePath(), sequenceNumber);
        this.state = event.getState();
        this.fullResourcePath = event.getFullResourcePath();
    }

    public int getTypeId() {
        return TYPE_ID;
    }

    public int getState() {
        return state;
    }

    public String getFullResourcePath() {
        return fullResourcePath;
    }
}
