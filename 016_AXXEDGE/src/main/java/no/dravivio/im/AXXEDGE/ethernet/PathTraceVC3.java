/*
 * Path trace bean that inherits all attribute handling from PathTraceVC12 unchanged.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.mgt.MBeanInfo;

public class PathTraceVC3 extends PathTraceVC12 {
	
    public PathTraceVC3(MBeanInfo info) {
	super(info);
    }
    
}
