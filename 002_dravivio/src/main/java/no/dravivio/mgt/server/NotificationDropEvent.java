package no.dravivio.mgt.server;

import java.util.EventObject;

/**
 * Tells that a number of notifications were dropped on their way to a client. The source is the
 * notification handler whose queue overflowed.
 */
public class NotificationDropEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final int numberDropped;

    public NotificationDropEvent(Object source, int numberDropped) {
        super(source);
        this.numberDropped = numberDropped;
    }

    public int getNumberDropped() {
        return numberDropped;
    }
}
