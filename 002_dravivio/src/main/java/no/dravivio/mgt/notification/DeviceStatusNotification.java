package no.dravivio.mgt.notification;

/**
 * Device status (type 4): named status values reported by an NE, e.g. its native name or
 * software version; {@link #getMap()} holds them.
 */
public class DeviceStatusNotification extends Notification {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_ID = 4;

    public DeviceStatusNotification(Object source, long sequenceNumber) {
        super(source, sequenceNumber);
    }

    public int getTypeId() {
        return TYPE_ID;
    }

    public void addInfo(String name, Object value) {
        put(name, value);
    }
}
