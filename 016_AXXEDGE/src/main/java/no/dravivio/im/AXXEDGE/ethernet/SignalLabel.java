/*
 * Presents the received path signal label of a VC as readable text. getReceivedLabel first writes
 * the signal source attribute through getSignalSource. It then reads the ReceivedLabel integer,
 * formats it as hex and looks up a description, using the VC12 table when the object id contains
 * "vc12" and the VCx table otherwise. mySource builds the CBKLM source from the MOID index on
 * first use and caches it per instance.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import java.util.HashMap;

import no.dravivio.im.common.CBKLM;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOIDUtil;

/**
 * Attribute super class for Vcx-dataNode.TUnodePath.TUx.SLx.Signallabel. 
 */
public class SignalLabel extends DefaultDynamicMBean
{
	private static final String ATTR_SIGNALLABEL = "ReceivedLabel";
	private static final String ATTR_SIGNALSOURCE = "SignalSource";
	/**
	 * Keys are lowercase hex without leading zeros, as Integer.toHexString produces; both maps are
	 * static but every constructor puts the same entries again.
	 */
	private static HashMap VCx_TEXT_MAP = new HashMap();
	private static HashMap VC12_TEXT_MAP = new HashMap();
	/**
	 * Null until the first mySource call.
	 */
	private CBKLM MY_SOURCE;
	
	public SignalLabel(MBeanInfo info) {
		super(info);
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
		
		VC12_TEXT_MAP.put("8", "Experimental mapping");
		VC12_TEXT_MAP.put("9", "ATM mapping");
		VC12_TEXT_MAP.put("a", "Mapping of HDLC/PPP framed signal");
		VC12_TEXT_MAP.put("b", "Mapping of HDLC/LAPS framed signal");
		VC12_TEXT_MAP.put("c", "Virtually concatenated test signal, O.181 specific mapping");
		VC12_TEXT_MAP.put("d", "GFP mapping");
		MY_SOURCE = null;
		
	}

	public String getReceivedLabel() {

		// Writes the SignalSource attribute before the label is read; the returned text is not
		// used here.
		getSignalSource();
		
		Integer labelValue = (Integer)resource.getAttribute(moid, ATTR_SIGNALLABEL);
		
		// A missing label gives the fixed error text instead of an exception.
		if ( labelValue != null ) {
			// 27 gives "1b" and "GFP mapping (1b)"; 5 gives "Experimental mapping (05)", but for a
			// vc12 object the VC12 table replaces the lookup, so 5 gives only "(05)".
			String hexVal = Integer.toHexString(labelValue.intValue());
			String retval = (String) VCx_TEXT_MAP.get(hexVal);
			if ( moid.getObjectId().toString().indexOf("vc12") != -1 )  {
					retval = (String) VC12_TEXT_MAP.get(hexVal);
				}
			// Describe the mapping type if possible 
			String reportedHexVal =  (hexVal.length() == 1) ?  "0" + hexVal : hexVal.toString() ;
			if ( retval == null )  {
					return "(" + reportedHexVal+ ")";
				} else {
						 return retval + " (" + reportedHexVal + ")";
						}
		}
		else return "Error. No value received.";
	}

	public String getSignalSource() {
		// The cached source is written and then read back, so the returned text is whatever the
		// resource holds after the write.
		resource.setAttribute(moid, ATTR_SIGNALSOURCE, mySource());
		return resource.getAttribute(moid, ATTR_SIGNALSOURCE).toString();
	}
	
	protected Object mySource() {
		if ( MY_SOURCE == null )  { 
				String cbklmValue = MOIDUtil.getIndexPart(moid, 3, -1);
				MY_SOURCE = new CBKLM(cbklmValue);
			}	
		return MY_SOURCE;
	}
}
