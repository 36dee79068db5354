/*
 * Formats optical receive and transmit levels for display. A null value or an integer at or below
 * -40 shows as "---". Any other value gets " dBm" appended unless it already contains "dBm" or
 * "---".
 */
package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

/**
 * Display "---" if RSL is not sampled (set to -40)
 * 
 * Display unit "dBm" if value is sampled
 */
public class SDHOptical extends DefaultDynamicMBean {
	private static final String ATTR_LRX = "LevelRX";

	private static final String ATTR_LTX = "LevelTX";

	public SDHOptical(MBeanInfo info) {
		super(info);
	}

	public String getLevelRX() {
		Object val = super.defaultGetObject(ATTR_LRX);
		// For example, -40 or -55 shows "---", while -12 shows "-12 dBm".
		if (val == null || (val instanceof Integer && ((Integer)val).intValue() <= -40))
			return "---";
		else {
			// The cast holds because concatenation yields a String; a value already holding "dBm"
			// or "---" is returned as it was read.
			val = (val.toString().contains("dBm") || val.toString().contains("---"))? val:val+" dBm";
			return (String)val;
		}
	}
	
	/**
	 * Uses the same rule as getLevelRX, applied to LevelTX.
	 */
	public String getLevelTX() {
		Object val = super.defaultGetObject(ATTR_LTX);
		if (val == null || (val instanceof Integer && ((Integer)val).intValue() <= -40))
			return "---";
		else
		{
			val = (val.toString().contains("dBm") || val.toString().contains("---"))? val:val+" dBm";
			return (String)val;
		}
	}
}
