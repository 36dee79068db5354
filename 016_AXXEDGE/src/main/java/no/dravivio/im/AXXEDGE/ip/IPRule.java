/*
 * Exposes an IP rule as a dynamic MBean whose setters each write one field straight to the
 * resource. Every write is sent as a pair with the Status attribute set to 1, through one shared
 * list. The setters for TOS, protocol, source and destination address and port also keep the
 * BitsUsed byte in step. They read its current value back from the resource and write it with one
 * bit set when the field holds a non-default value, or cleared when it does not, so those setters
 * perform two writes.
 */
package no.dravivio.im.AXXEDGE.ip;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.ByteArray;
import no.dravivio.im.common.IPAddress;
import no.dravivio.im.common.PortListPattern;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

/**
 * IPRule Dynamic MBean is a class that provides methods to modify a set of Ip Rule attributes simultaneously.
 */
public class IPRule extends DefaultDynamicMBean {

	// Bits of the BitsUsed byte
	private static byte tosBitMask 		= (byte)(1 << 7);
	private static byte protocolBitMask 	= (byte)(1 << 6);
	private static byte sourceIpBitMask 	= (byte)(1 << 5);
	private static byte destIpBitMask 	= (byte)(1 << 4);
	private static byte sourcePortBitMask 	= (byte)(1 << 3);
	private static byte destPortBitMask 	= (byte)(1 << 2);

	// Constants
	private static String ATTR_TOS 			= "Tos";
	private static String ATTR_PROTOCOL 		= "Protocol";
	private static String ATTR_SOURCEIP		= "SourceIpAddress";
	private static String ATTR_DESTIP		= "DestinationIpAddress";
	private static String ATTR_SOURCEPORT 		= "SourcePort";
	private static String ATTR_DESTPORT 		= "DestinationPort";
	private static String ATTR_BITSUSED 		= "BitsUsed";
	private static String ATTR_STATUS 		= "Status";
	private static String ATTR_ERRORDESC 		= "ErrorDescription";
	private static String ATTR_ACTION 		= "Action";
	private static String ATTR_CONDITION 		= "Condition";
	private static String ATTR_DESCR 		= "Description";
	private static String ATTR_DESTNETMASK 		= "DestinationNetworkMask";
	private static String ATTR_INPORTS 		= "InputPorts";
	private static String ATTR_OUTPORTS 		= "OutputPorts";
	private static String ATTR_SOURCENETMASK 	= "SourceNetworkMask";
	private static String ATTR_PROFILEINDEX 	= "ProfileIndex";

	/**
	 * Created once with value 1 and placed in every write, ahead of the field being changed.
	 */
	private Attribute editAttr;
	private AttributeList attrList;

	/**
	 * Creates a new IPRule object.
	 *
	 * @param info the MBeanInfo describing this DynamicMBean
	 */
	public IPRule(MBeanInfo info) {
		super(info);
		this.editAttr = new Attribute(ATTR_STATUS, new Integer(1));
		this.attrList = new AttributeList();
	}

	public String getErrorDescription() {
		String err = (String)resource.getAttribute(moid, ATTR_ERRORDESC);
		// An empty description from the resource is replaced by fixed text, so callers get a
		// message rather than an empty string.
		if ( err.equals("") ) {
			return "No error";
		} else {
			return err;
		}
	}

	public void setAction(AxxEnum value) {
		Attribute attr = new Attribute(ATTR_ACTION, value.getValue());
		editAttribute(attr);
	}

	public void setCondition(AxxEnum value) {
		Attribute attr = new Attribute(ATTR_CONDITION, value.getValue());
		editAttribute(attr);
	}

	public void setDescription(String s) {
		Attribute attr = new Attribute(ATTR_DESCR, s);
		editAttribute(attr);
	}

	public void setDestinationIpAddress(IPAddress value) {
		Attribute attr = new Attribute(ATTR_DESTIP, value);
		editAttribute(attr);

		// Runs after the address write has been issued, so BitsUsed changes in a second, separate
		// write.
		editBitsUsed(destIpBitMask, !value.equals("0.0.0.0"));
	}

	public void setDestinationNetworkMask(Integer value) {
		Attribute attr = new Attribute(ATTR_DESTNETMASK, value);
		editAttribute(attr);
	}

	public void setDestinationPort(Integer value) {
		Attribute attr = new Attribute(ATTR_DESTPORT, value);
		editAttribute(attr);

		// Port 0 counts as unset and clears the bit. Example: BitsUsed 0x80 with port 80 becomes
		// 0x84; a later port 0 turns it back to 0x80.
		editBitsUsed(destPortBitMask, value.intValue() != 0 );
	}

	public void setInputPorts(PortListPattern value) {
		Attribute attr = new Attribute(ATTR_INPORTS, value);
		editAttribute(attr);
	}

	public void setOutputPorts(PortListPattern value) {
		Attribute attr = new Attribute(ATTR_OUTPORTS, value);
		editAttribute(attr);
	}

	public void setProfileIndex(Integer value) {
		Attribute attr = new Attribute(ATTR_PROFILEINDEX, value);
		editAttribute(attr);
	}

	public void setProtocol(Integer value) {
		Attribute attr = new Attribute(ATTR_PROTOCOL, value);
		editAttribute(attr);

		editBitsUsed(protocolBitMask, value.intValue() != 0 );
	}

	public void setSourceIpAddress(IPAddress value) {
		Attribute attr = new Attribute(ATTR_SOURCEIP, value);
		editAttribute(attr);

		editBitsUsed(sourceIpBitMask, !value.equals("0.0.0.0"));
	}

	public void setSourceNetworkMask(Integer value) {
		Attribute attr = new Attribute(ATTR_SOURCENETMASK, value);
		editAttribute(attr);
	}

	public void setSourcePort(Integer value) {
		Attribute attr = new Attribute(ATTR_SOURCEPORT, value);
		editAttribute(attr);

		editBitsUsed(sourcePortBitMask, value.intValue() != 0 );
	}

	public void setTos(Integer value) {
		Attribute attr = new Attribute(ATTR_TOS, value);
		editAttribute(attr);

		editBitsUsed(tosBitMask, value.intValue() != 0 );
	}

	////////////////////////////////
	// Generic support methods
	////////////////////////////////

	/**
	 * Sets or clears the given bit of the BitsUsed attribute.
	 */
	private void editBitsUsed(byte mask, boolean set) {
		// Reads the current byte from the resource rather than caching it, so bits set by other
		// setters or at row creation are kept; the value must hold at least one byte.
		ByteArray b = (ByteArray) resource.getAttribute(moid, ATTR_BITSUSED );
		byte oldVal = b.byteValue()[0];
		byte newVal;
		if (set) {
			newVal = (byte)(oldVal | mask);
		} else {
			newVal = (byte)(oldVal & ~mask);
		}
		Attribute attr = new Attribute(ATTR_BITSUSED, new ByteArray(new byte[]{newVal}));
		editAttribute(attr);
	}

	/**
	 * Writes the attribute together with the Status edit attribute.
	 */
	private void editAttribute(Attribute attr) {
		// The list is cleared first because every call reuses it; without this, earlier pairs
		// would be written again.
		attrList.clear();
		attrList.add(editAttr);
		attrList.add(attr);
		resource.setAttributes(moid, attrList);
	}

}
