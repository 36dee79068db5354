package no.dravivio.mgt.notification;

import no.dravivio.mgt.MOID;

/**
 * An MBean instance was created (type 0); the source is its MOID.
 */
public class OCNotification extends Notification {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_ID = 0;

    public OCNotification(MOID source, long sequenceNumber) {
        super(source, sequenceNumber);
    }

    public int getTypeId() {
        return TYPE_ID;
    }
}
