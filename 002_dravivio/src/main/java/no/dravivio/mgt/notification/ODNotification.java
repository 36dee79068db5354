package no.dravivio.mgt.notification;

import no.dravivio.mgt.MOID;

/**
 * An MBean instance was deleted (type 1); the source is its MOID.
 */
public class ODNotification extends Notification {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_ID = 1;

    public ODNotification(MOID source, long sequenceNumber) {
        super(source, sequenceNumber);
    }

    public int getTypeId() {
        return TYPE_ID;
    }
}
