package no.dravivio.mgt.notification;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * State change (type 3): state attributes of the source that changed, e.g. after a trap.
 */
public class StateChangeNotification extends Notification {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_ID = 3;

    private final AttributeList attributes;

    public StateChangeNotification(MOID source, long sequenceNumber, AttributeList attributes) {
        super(source, sequenceNumber);
        this.attributes = attributes == null ? new AttributeList() : attributes;
    }

    public int getTypeId() {
        return TYPE_ID;
    }

    public AttributeList getAttributeList() {
        return attributes;
    }
}
