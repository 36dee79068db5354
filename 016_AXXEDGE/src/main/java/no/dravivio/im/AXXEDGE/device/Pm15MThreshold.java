/*
 * Specialises PmThreshold by returning the 15-minute type name from getType; everything else comes
 * from the parent.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.mgt.MBeanInfo;

public class Pm15MThreshold extends PmThreshold {

	protected static final String PM_THRESHOLD15MIN_TYPE = "PmThreshold15minType";


    public Pm15MThreshold(MBeanInfo info) {
        super(info);
    }


	/* (non-Javadoc)
	 * @see no.dravivio.im.AXXEDGE.device.PmThreshold#getType()
	 */
	protected String getType() {
		return PM_THRESHOLD15MIN_TYPE;
	}	
	
}
