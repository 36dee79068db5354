/*
 * Fills in the attributes a new IP rule row needs before creation: PortType is fixed at 1, and
 * BitsUsed is computed from the rule fields already in the list. The BitsUsed byte uses the same
 * bit layout that IPRule maintains on later edits, so a new row starts with the bits that match
 * its initial values.
 */
package no.dravivio.im.AXXEDGE.ip;

import java.util.Iterator;

import no.dravivio.common.val.AxxInteger;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy;
import no.dravivio.im.common.ByteArray;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;

/**
 * Row create strategy for IP rules that adds the PortType and BitsUsed attributes.
 */
public class IPRuleRowCreateStrategy extends RowCreateAndGoStrategy {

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
	private static String ATTR_PORTTYPE 		= "PortType";
	private static String ATTR_BITSUSED 		= "BitsUsed";
	/**
	 * Constructor for RowCreateStrategy.
	 */
	public IPRuleRowCreateStrategy() {
		super();
	}

	/**
	 * @see no.dravivio.il.snmp.strategy.RowCreateStrategy#init(Object[], SnmpAdapter, OperationMappingEntry)
	 */
	public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {

		AttributeList attributes = (AttributeList)params[1];

		// Add the PortType value
		attributes.add(new Attribute(ATTR_PORTTYPE, new Integer(1)));

		// Now calculate the BitsUsed attribute
		attributes.add(new Attribute(ATTR_BITSUSED, resolveBitsUsed(attributes)));

		return;
	}
	/**
	 * Sets a bit for each rule field that has a non-default value.
	 */
	private ByteArray resolveBitsUsed(AttributeList atts) {
		// Starts at zero, so any rule field absent from the list leaves its bit clear.
		byte value = 0;

		Iterator iter = atts.iterator();
		while (iter.hasNext()) {
			// Values are cast to AxxInteger or IPAddress by field; a value of another type throws
			// ClassCastException, which init does not catch.
			Attribute att = (Attribute)iter.next();
			String attName = att.getName();
			// The name tests are separate if statements, but at most one can match a given
			// attribute, so each bit is set only from its own field.
			if (attName.equals(ATTR_TOS)) {
				if (((AxxInteger)att.getValue()).value() != 0) {
					value |= tosBitMask;
				}
			}
			if (attName.equals(ATTR_PROTOCOL)) {
				if (((AxxInteger)att.getValue()).value() != 0) {
					value |= protocolBitMask;
				}
			}
			if (attName.equals(ATTR_SOURCEIP)) {
				if (!((IPAddress)att.getValue()).equals("0.0.0.0")) {
					value |= sourceIpBitMask;
				}
			}
			if (attName.equals(ATTR_DESTIP)) {
				if (!((IPAddress)att.getValue()).equals("0.0.0.0")) {
					value |= destIpBitMask;
				}
			}
			if (attName.equals(ATTR_SOURCEPORT)) {
				if (((AxxInteger)att.getValue()).value() != 0) {
					value |= sourcePortBitMask;
				}
			}
			if (attName.equals(ATTR_DESTPORT)) {
				if (((AxxInteger)att.getValue()).value() != 0) {
					value |= destPortBitMask;
				}
			}
		}
		// Example: Tos 0, Protocol 6 and DestinationPort 23 give 0x40 | 0x04 = 0x44, wrapped as a
		// one-byte array.
		return new ByteArray(new byte[]{value});
	}
}
