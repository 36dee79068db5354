/*
 * Turns a numeric signal label into readable text by looking up its hex form in one of two static
 * tables and appending the two-digit code in parentheses.
 */
package no.dravivio.im.common.eos;

import java.util.HashMap;

public class SignalLabelUtil {
	/**
	 * Keys are lowercase hex without leading zeros, matching Integer.toHexString output, so "1a"
	 * matches but "0a" or "1A" never would.
	 */
	private static HashMap VCx_TEXT_MAP = new HashMap();

	private static HashMap VC12_TEXT_MAP;

	static {
		VCx_TEXT_MAP.put("0", "Unequipped or supervisory-unequipped");
		VCx_TEXT_MAP.put("1", "Equipped (non-specific)");
		VCx_TEXT_MAP.put("2", "TUG structure");
		VCx_TEXT_MAP.put("3", "Locked TU-n");
		VCx_TEXT_MAP.put("4", "Asynchronous mapping into the VC-3");
		VCx_TEXT_MAP.put("5", "Experimental mapping");
		VCx_TEXT_MAP.put("12", "Asynchronous mapping into the VC-4");
		VCx_TEXT_MAP.put("13", "ATM mapping");
		VCx_TEXT_MAP.put("14", "MAN DQDB mapping");
		VCx_TEXT_MAP.put("15", "FDDI mapping");
		VCx_TEXT_MAP.put("16", "Mapping of HDLC/PPP framed signal");
		VCx_TEXT_MAP.put("17", "Reserved");
		VCx_TEXT_MAP.put("18", "Mapping of HDLC/LAPS framed signal");
		VCx_TEXT_MAP.put("19", "Reserved");
		VCx_TEXT_MAP.put("1a", "Mapping of 10 Gbit/s Ethernet frames");
		VCx_TEXT_MAP.put("1b", "GFP mapping");
		VCx_TEXT_MAP.put("1c", "Mappnig of 10 Gbit/s fibre frames");
		VCx_TEXT_MAP.put("20", "Asynchronous mapping into the VC-4-Xv");
		VCx_TEXT_MAP.put("cf", "Reserved");
		VCx_TEXT_MAP.put("ff", "VC-AIS");

		VC12_TEXT_MAP = new HashMap();
		VC12_TEXT_MAP.put("8", "Experimental mapping");
		VC12_TEXT_MAP.put("9", "ATM mapping");
		VC12_TEXT_MAP.put("a", "Mapping of HDLC/PPP framed signal");
		VC12_TEXT_MAP.put("b", "Mapping of HDLC/LAPS framed signal");
		VC12_TEXT_MAP.put("c", "Virtually concatenated test signal, O.181 specific mapping");
		VC12_TEXT_MAP.put("d", "GFP mapping");
	}

	/**
	 * Example: 27 becomes "1b" and returns "GFP mapping (1b)"; 0 with isVC12 true misses the VC12
	 * table and returns "(00)". A null label throws NullPointerException at intValue.
	 */
	public static String getSignalLabelText(Integer signalLabel, boolean isVC12) {

		String hexVal = Integer.toHexString(signalLabel.intValue());
		String retval = null;
		if (isVC12) {
			retval = (String) VC12_TEXT_MAP.get(hexVal);
		} else {
			retval = (String) VCx_TEXT_MAP.get(hexVal);
		}

		// Single digits are padded for display only, e.g. 5 shows as "05" though it was looked up
		// as "5"; negative labels keep their eight hex digits.
		String reportedHexVal = hexVal.length() == 1 ? "0" + hexVal : hexVal;

		// for undefined signal labels we just return the constant
		if (retval == null) {
			return "(" + reportedHexVal + ")";
		} else {
			return retval + " (" + reportedHexVal + ")";
		}
	}
}
