/*
 * Guards and completes creation of a route in the IP unnumbered routing table. init reads the
 * destination and mask columns and refuses with OperationException when the first row has both
 * equal to 0.0.0.0. setAttributes adds a fixed route type and placeholder columns, writes the
 * whole map through the adapter in one call, and turns the row index into the MOID of the new row.
 */
package no.dravivio.im.AXXEDGE.ipun;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.strategy.ComplexTableEntry;
import no.dravivio.il.snmp.strategy.RowCreateAndGoEntry;
import no.dravivio.im.AXXEDGE.management.IpDefaultGatewayRowCreateStrategy;
import no.dravivio.im.common.IPAddress;
import no.dravivio.im.common.ObjectIdentifier;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;

import org.apache.log4j.Category;

/**
 * IpunDefaultGatewayRowCreateStrategy
 */
public class IpunDefaultGatewayRowCreateStrategy extends IpDefaultGatewayRowCreateStrategy {
	private static Category cat = Category.getInstance("im.AXXEDGE.ipun.IpunDefaultGatewayRowCreateStrategy");

	/**
	 * Fails if a default gateway is already defined.
	 * @see no.dravivio.il.snmp.strategy.RowCreateStrategy#init(Object[], SnmpAdapter, OperationMappingEntry)
	 */
	public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
		String[] colOids = new String[] {"ipunRouteDest", "ipunRouteMask"};
		SnmpTable routeTable = adapter.getTable("axxDcnIpunnumberedRoutingTable", colOids, -1, null);
		// Only row 0 is examined; an empty table lets creation go ahead.
		if (routeTable.getRowCount() != 0) {
			IPAddress dest = (IPAddress)routeTable.getValueAt(0, 0);
			IPAddress mask = (IPAddress)routeTable.getValueAt(0, 1);
			if (dest.equals("0.0.0.0") && mask.equals("0.0.0.0")) {
				throw new OperationException("Default Gateway is allready defined.");
			}
		}
	}


	/**
	 * @see no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy#setAttributes(SnmpAdapter, MOID, RowCreateAndGoEntry, String, Map)
	 */
	protected Object setAttributes(SnmpAdapter adapter, MOID tableMoid, RowCreateAndGoEntry entry, String oidAppend, Map varbinds) {
		MOID result = null;

		// set type direct
		varbinds.put("ipunRouteType"+oidAppend, new Integer(4));
		// set dummy values
		varbinds.put("ipunRouteInfo"+oidAppend, new ObjectIdentifier("0.0"));
		varbinds.put("ipunRouteMetric"+oidAppend, new Integer(1));
		varbinds.put("ipunRouteNextHopAS"+oidAppend, new Integer(0));

		cat.debug("values to adapter: " + varbinds);
		// The cast needs varbinds to be a HashMap; any other Map type fails with
		// ClassCastException.
		Map adapterResult = adapter.setAttributes((HashMap)varbinds, this);
		cat.debug("adapter result: " + adapterResult);

		// A null map from the adapter is treated as a failed add and turned into an
		// OperationException.
		if (adapterResult != null) {
			MappingEntry containingAtt = entry.getBeanMapping().getContainingAttribute();

			// Stays empty when the containing attribute is not a ComplexTableEntry, so the row id
			// then starts with the colon.
			String tableOid = "";
			if (containingAtt instanceof ComplexTableEntry) {
				tableOid = ((ComplexTableEntry)containingAtt).getOidPrefix();
			} else {
				cat.error("Could not find table entry oid after row added! Use getRows() on table mbean");
				cat.error("Entry was of type " + containingAtt.getClass().getName() + "!!!!");
			}
			// substring(1) drops the first character of oidAppend, so prefix "P" and oidAppend
			// ".3" give "P:3".
			String rowid = tableOid + ":" + oidAppend.substring(1);
			// Built from the mapping's bean class and the table's resource id, so the MOID names
			// the new row in the same resource as the table.
			result = new MOID(entry.getBeanMapping().getBeanClassname(), rowid, tableMoid.getResourceId());
		} else {
			// Add should have failed, but snmp adapter should have thrown this
			throw new OperationException("Row creation failed. Check parameters and config");
		}
		return result;
	}

}
