/*
 * The constructor only passes the MBean info up to NIMContainers.
 */
package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.mgt.MBeanInfo;

public class TU3 extends NIMContainers {

	/**
	 * build new TU3
	 *
	 */
	public TU3(MBeanInfo info) {
			super(info);
	}

}
