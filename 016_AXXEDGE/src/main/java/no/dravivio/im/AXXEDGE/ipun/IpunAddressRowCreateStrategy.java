/*
 * Prepares row creation in the IP unnumbered address table. init derives the IfIndex index
 * attribute from the target object id and appends it to the caller's attribute list. setAttributes
 * adds three fixed column values to the varbind map before the superclass writes the row.
 * createIndexPart joins named attribute values into the row index suffix.
 */
package no.dravivio.im.AXXEDGE.ipun;

import java.util.Map;

import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.RowCreateAndGoEntry;
import no.dravivio.im.AXXEDGE.management.IpAddressRowCreateStrategy;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

import org.apache.log4j.Category;

/**
 * IpunAddressRowCreateStrategy
 */
public class IpunAddressRowCreateStrategy extends IpAddressRowCreateStrategy {

	/**
	 * Object ids starting with these prefixes get the fixed interface indices 1000 and 1001
	 * instead of one parsed from the id.
	 */
	private static String ID_MGMTPORT = "IpAddress.ManagementPort";
	private static String ID_OSI      = "IpAddress.Osi";
	private static String ATTR_IFIDX  = "IfIndex";

	private static Category cat = Category.getInstance("im.AXXEDGE.ipun.IpunAddressRowCreateStrategy");
	protected Integer slot = new Integer(0);
	protected Integer port = new Integer(0);
	protected Integer dccChannel = new Integer(0);
	protected boolean dccPPP = false;

	private int MGMT_IFINDEX = 1000;
	private int OSI_IFINDEX = 1001;


	/**
	 * @see no.dravivio.il.snmp.strategy.RowCreateStrategy#init(Object[], SnmpAdapter, OperationMappingEntry)
	 */
	public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
		int ifIndex = -1;
		try {
			String objIdStr = ((MOID)params[0]).getObjectId().getId();
			AttributeList attributes = ((AttributeList)params[1]);

			if (objIdStr.startsWith(ID_MGMTPORT)) {
				ifIndex = MGMT_IFINDEX;
			} else if (objIdStr.startsWith(ID_OSI)) {
				ifIndex = OSI_IFINDEX;
			} else {
				// The index is the text after the first colon, so "X:7" gives 7; with no colon,
				// indexOf returns -1 and the whole id is parsed.
				ifIndex = Integer.parseInt(objIdStr.substring(objIdStr.indexOf(":")+1));
				resolveDccSettings(adapter, ifIndex);
			}

			attributes.add(new Attribute(ATTR_IFIDX, new Integer(ifIndex)));
		} catch (Exception ex) {
			// Any failure, such as a non-numeric suffix or params of the wrong type, is only
			// logged, and IfIndex is then not added.
			cat.error("init caught "+ex.getClass().getName()+":"+ex.getMessage(), ex);
		}

	}


	/**
	 * Sets fixed broadcast, forwarding and ARP server values before the row is created
	 * @param adapter
	 * @param tableMoid
	 * @param entry
	 * @param oidAppend
	 * @param varbinds
	 * @return <code>Object</code>
	 */
	protected Object setAttributes(SnmpAdapter adapter, MOID tableMoid, RowCreateAndGoEntry entry, String oidAppend, Map varbinds) {
		// Each column name gets oidAppend so the values land in the row the superclass creates,
		// and they are put before the super call so they go out in the same varbind map.
		varbinds.put("ipunIpAdEntBcastAddr"+oidAppend, new Integer(1));
		varbinds.put("ipunIpAdEntForwardIpBroadcast"+oidAppend, new Integer(2));
		varbinds.put("ipunIpAdEntArpServer"+oidAppend, new Integer(2));

		return super.setAttributes(adapter, tableMoid, entry, oidAppend, varbinds);
	}


	/**
	 * resolve index pieces and optionally remove these from the attribute list
	 *
	 * @param alist AttributeList
	 * @param indices String[]
	 * @param removeIndices boolean
	 * @return String
	 */
	protected String createIndexPart(AttributeList alist, String[] indices, boolean removeIndices) {
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<indices.length;i++) {
			// Pieces are joined in the order of indices, each through toOid; if one is missing,
			// pieces handled before it may already have been removed from alist.
			Attribute att = alist.getAttribute(indices[i]);
			if (att == null) {
				throw new IllegalArgumentException("Attribute " + indices[i] + " not found in addRow; is index and mandatory");
			} else {
				sb.append(toOid(att.getValue()));
				if (removeIndices) {
					// Removes by the position indexOf finds, so the attribute leaves the caller's
					// list itself.
					alist.remove(alist.indexOf(att));
				}
			}
		}
		return sb.toString();
	}
}
