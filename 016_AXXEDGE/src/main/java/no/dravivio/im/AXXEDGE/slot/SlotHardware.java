package no.dravivio.im.AXXEDGE.slot;

import no.dravivio.im.AXXEDGE.device.DeviceHardwareOrderItemResolver;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

/**
 * Dynamic MBean that derives a slot's hardware order number.
 */
public class SlotHardware extends DefaultDynamicMBean {

    /**
     * Creates a new <code>SlotHardware</code> instance.
     *
     * @param adaptee a <code>MBeanInfo</code> value
     */
    public SlotHardware(MBeanInfo adaptee) {
        super(adaptee);
    }


    /**
     * Resolves the order number from the product number.
     *
     * @return A <code>String</code> value
     */
    public String getOrderNumber() {
        // The raw ProductNumber value is passed on without a cast. The shared resolver maps it to
        // an order item.
        Object pnr = this.resourceGetAttribute(this.moid, "ProductNumber");
        return DeviceHardwareOrderItemResolver.getInstance().resolveOrderItem(pnr);
    }

}
