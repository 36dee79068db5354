package no.dravivio.mgt.notification;

import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * Attribute value change (type 2): the attributes of the source MBean that got new values. The
 * additional info carries hints to the receivers, e.g. whether to show a popup.
 */
public class AVCNotification extends Notification {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_ID = 2;

    private final AttributeList attributes;
    private AttributeList additionalInfo = new AttributeList();

    public AVCNotification(MOID source, long sequenceNumber, AttributeList attributes) {
        super(source, sequenceNumber);
        this.attributes = attributes == null ? new AttributeList() : attributes;
    }

    public int getTypeId() {
        return TYPE_ID;
    }

    /**
     * The changed attributes with their new values.
     */
    public AttributeList getAttributeList() {
        return attributes;
    }

    public AttributeList getAdditionalInfo() {
        return additionalInfo;
    }

    public void addAdditionalInfo(AttributeList info) {
        if (info != null) {
            additionalInfo.setAll(info);
        }
    }

    @Override
    public String toString() {
        return super.toString() + attributes;
    }
}
