package no.dravivio.im.OMS846.l1eth;

import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

/**
 * This MBean gives access to the Ethernet port priority, which is
 * stored on the lanX port.
 */
public class PortPriority extends DefaultDynamicMBean {
	/**
	 * Creates a new <code>PortPriority</code> instance.
	 *
	 * @param info a <code>MBeanInfo</code> value
	 */
	public PortPriority(MBeanInfo info) {
		super(info);
	}
	/**
	 * MOID of the lanx port holding the priority value. The lanx port is
	 * in slot 4; the port number is this row's index minus 48.
	 * @return a <code>MOID</code> value
	 */
	public MOID getPort() {
		// Row index 49 maps to lanx port 1 in slot 4, so the key is "lanx:4.1", and indexes below
		// 49 give zero or negative ports.
		int port = MOIDUtil.parseIntIndexAt(moid, 1) - 48;
		return new MOID("no.dravivio.im.AXXEDGE.ethernet.LANX", "lanx:4." + port, moid.getResourceId());
	}
}
