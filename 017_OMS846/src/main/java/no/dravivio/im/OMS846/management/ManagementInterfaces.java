/*
 * Writes the management mode to the managed resource and then announces the change as an attribute
 * value change notification. The notification carries the mode's text label, not its number. The
 * write must succeed before any notification is built.
 */
package no.dravivio.im.OMS846.management;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.notification.AVCNotification;
import no.dravivio.mgt.notification.SequenceNumberGenerator;

public class ManagementInterfaces extends no.dravivio.im.AXXEDGE.management.ManagementInterfaces {

    private static final String ENUM_MANAGEMENT_MODE = "no.dravivio.im.AXXEDGE.management.ManagementInterfaces:SecureModeStatus";
    /** determine attr name (ManagementMode) for setting ManagementMode */
    private static String ATTR_MANAGEMENT_MODE = "ManagementMode";

    public ManagementInterfaces(MBeanInfo info) {
        super(info);
    }

    /**
     * Writes the mode, then sends an AVC notification once the write has succeeded.
     */
    public void setManagementMode(AxxEnum value) {
        AttributeList setAtts = new AttributeList();
        setAtts.add(new Attribute(ATTR_MANAGEMENT_MODE, value));
        try {
            // A failed write is printed and rethrown as IllegalStateException, so no notification
            // goes out.
            resource.setAttributes(moid, setAtts);
        } catch (OperationException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }

        // The label is looked up from the enum type and the container id, because the value passed
        // in supplies only its number.
        AxxEnum rc = new AxxEnum(value.value(), ENUM_MANAGEMENT_MODE, getContainerId());
        // sending avc notification
        AttributeList avcAtts = new AttributeList();
        avcAtts.add(new Attribute(ATTR_MANAGEMENT_MODE, rc.getLabel()));
        long seq = SequenceNumberGenerator.getInstance().getSequnceNumber();
        AVCNotification avc = new AVCNotification(moid, seq, avcAtts);
        // The handler is fetched on each call and stored in the inherited field; if it is null,
        // the notification is dropped without error.
        notificationListener = context.getNotificationHandler();
        if (notificationListener != null) {
            notificationListener.handleNotification(avc, null);
        }
    }

}
