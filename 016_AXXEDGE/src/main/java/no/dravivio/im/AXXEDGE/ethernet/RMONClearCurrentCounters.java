/*
 * Bean with no behavior of its own beyond what RMONSubTableStatistcs provides.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.mgt.MBeanInfo;

public class RMONClearCurrentCounters extends RMONSubTableStatistcs {
	
	
	public RMONClearCurrentCounters(MBeanInfo info) {
		super(info);
	}
}
