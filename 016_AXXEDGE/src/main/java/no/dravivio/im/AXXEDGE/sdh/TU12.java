/*
 * Adds no behaviour to NIMContainers; the constructor only forwards the MBean info.
 */
package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.mgt.MBeanInfo;

public class TU12 extends NIMContainers {

	/**
	 * build new TU12
	 *
	 */
	public TU12(MBeanInfo info) {
			super(info);
	}

}
