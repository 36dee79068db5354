/*
 * Hardware bean whose OrderNumber is derived from the device's ProductNumber attribute through the
 * shared order item resolver.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class DeviceHardware extends DefaultDynamicMBean {
	public DeviceHardware(MBeanInfo minfo) {
		super(minfo);
	}

	public String getOrderNumber() {
		Object pnr = resourceGetAttribute(moid, "ProductNumber");
		return DeviceHardwareOrderItemResolver.getInstance().resolveOrderItem(pnr);
	}

}
