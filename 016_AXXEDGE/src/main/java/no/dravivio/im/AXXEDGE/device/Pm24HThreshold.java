package no.dravivio.im.AXXEDGE.device;

import no.dravivio.mgt.MBeanInfo;

/**
 * PM threshold MBean for the 24 hour period.
 */
public class Pm24HThreshold extends PmThreshold {
	protected static final String PM_THRESHOLD24H_TYPE = "PmThreshold24hrType";
	protected static final String ERROR_MSN = "Low cannot be higher than hi or vice versa.";
	
	/**
	 * Base constructor
	 * @param info Default parameter
	 */
	public Pm24HThreshold( MBeanInfo info ) {
		super( info );
	}
	
	/**
	 * Names the attribute whose alarm type PmThreshold checks to decide whether far-end values are
	 * shown as N/A.
	 */
	protected String getType() { return PM_THRESHOLD24H_TYPE; }
}
