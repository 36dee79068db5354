/*
 * Exposes four alarm filter flags of a VC object, each one bit of the first byte of a string
 * device attribute whose name is built from the object's MO class. Every getter reads that
 * attribute and keeps its first byte in filterByte. Every setter first re-reads through the same
 * path, changes one bit and writes the whole byte back as a one-byte string. getMoClass picks the
 * class from substrings of the object id, and its label fixes the attribute name on first use.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.ByteUtil;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class AlarmReportingVc extends DefaultDynamicMBean {

	private static final String ENUM_MOCLASS = "no.dravivio.im.AXXEDGE.device.AlarmConfig:MoClass";
	
	private static final String ENUM_ALARMFILTER = "AlarmFilter";
	private static final String ENUM_NA = "NAEnum";
	private static final int EXC_BIT = 0;
	private static final int DEG_BIT = 1;
	private static final int SSF_BIT = 2;
	private static final int RDI_BIT = 3;
	/**
	 * Last byte read from or written to the device, shared by all four flags so that a setter
	 * keeps the other three bits.
	 */
	private byte filterByte;
	private String attributeString = null;

	public AlarmReportingVc (MBeanInfo info) {
		super(info);
	}
	
	public AxxEnum getExcAlarms() {
		return getFilterValue(EXC_BIT);
	}
	
	public void setExcAlarms(AxxEnum val) {
		if (val != null) {
			setFilterValue(EXC_BIT, val. value());
		}
	}
	
	public AxxEnum getDegAlarms() {
		return getFilterValue(DEG_BIT);
	}
	
	public void setDegAlarms(AxxEnum val) {
		if (val != null) {
			setFilterValue(DEG_BIT, val.value());
		}
	}
	
	public AxxEnum getSsfAlarms() {
		return getFilterValue(SSF_BIT);
	}
	
	public void setSsfAlarms(AxxEnum val) {
		if (val != null) {
			setFilterValue(SSF_BIT, val.value());
		}
	}
	
	public AxxEnum getRdiAlarms() {
		return getFilterValue(RDI_BIT);
	}
	
	public void setRdiAlarms(AxxEnum val) {
		if (val != null) {
			setFilterValue(RDI_BIT, val.value());
		}
	}
	
	public AxxEnum getMoClass() {

		// the MO class is derived from the object id (vc3, vc44c, vc4 or vc12)
		int mClass = 0;
		// vc44c is tested before vc4 because an id containing vc44c also contains vc4: an id such
		// as vc44c-1 gives 12, not 7. An id matching none of the four gives 0.
		if (moid.getObjectId().toString().toLowerCase().indexOf("vc3") != -1) {
			mClass = 6;
		} else if (moid.getObjectId().toString().toLowerCase().indexOf("vc44c") != -1) {
			mClass = 12;
		} else if (moid.getObjectId().toString().toLowerCase().indexOf("vc4") != -1) {
			mClass = 7;
		} else if (moid.getObjectId().toString().toLowerCase().indexOf("vc12") != -1) {
			mClass = 8;
		}
		
		return new AxxEnum(mClass, ENUM_MOCLASS, getContainerId());
	}
	
	/*
	 * Gets the attribute name used for management of alarm filtering
	 */
	private String getAttributeString() {
		// Built once from the MO class label and reused for every later read and write.
		if (attributeString == null) {
			attributeString = "AlarmReporting" + getMoClass().getLabel();
		}
		return attributeString;
	}
	
	private AxxEnum getFilterValue(int bit) {
		String str = (String)resource.getAttribute(moid, getAttributeString());
		if (str != null) {
			// Only the first byte of the string is used. When the attribute is null, filterByte
			// keeps its earlier value and Not Applicable is returned.
			filterByte = str.getBytes()[0];
			return new AxxEnum(ByteUtil.bitValue(filterByte, bit), ENUM_ALARMFILTER, getContainerId());
		} else {
			return new AxxEnum(ENUM_NA, getContainerId());
		}
	}
	
	private void setFilterValue(int bit, int value) {
		// The current value is read first so that bits other than the one being set keep their
		// device value, or the last written value if none can be read.
		getFilterValue(bit);
		filterByte = ByteUtil.setBit(filterByte, bit, value);
		byte[] bytes = new byte[1];
		bytes[0] = filterByte;
		resource.setAttribute(moid, getAttributeString(), new String(bytes));
	}

}
