/*
 * Prepares the attribute list for creating a RIP interface filter row. It takes the interface IP
 * address from the parent object id and picks a free filter number in rsIpRipFilterLclTable, then
 * adds both as attributes before the row is created.
 */
package no.dravivio.im.AXXEDGE.ip;

import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.im.common.IPAddress;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

import org.apache.log4j.Category;

public class IPRIPInterfaceFilterRowCreateStrategy extends AbstractFilterRowCreateStrategy {
	private static Category cat = Category.getInstance("im.AXXEDGE.bridge.IPRIPInterfaceFilterRowCreateStrategy");

	/**
	 * Constructor for IPRIPInterfaceFilterRowCreateStrategy
	 */
	public IPRIPInterfaceFilterRowCreateStrategy() {
		super();
	}

	/**
	 * @see no.dravivio.il.snmp.strategy.RowCreateStrategy#init(Object[], SnmpAdapter, OperationMappingEntry)
	 */
	public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
		// Any exception is logged and swallowed, so init returns normally and any attribute
		// already added stays in the list.
		try {
			AttributeList attributes = (AttributeList)params[1];

			// Find the IpAddress
			IPAddress interfaceIpAddress = findIpAddress((MOID)params[0]);
			attributes.add(new Attribute("InterfaceIpAddress", interfaceIpAddress));

			// Find a free FilterNumber
			String	tableName = "rsIpRipFilterLclTable";
			String[]	colOids = { "rsIpRipFilterLclNumber", "rsIpRipFilterLclType" };

			Integer filterNumber = findFirstFreeFilterNumber(adapter,attributes,tableName,colOids);
			attributes.add(new Attribute("FilterNumber", filterNumber));
		}
		catch(Exception ex) {
			cat.error("init caught "+ex.getClass().getName()+":"+ex.getMessage(),ex);
		}
	}

	/**
	 * Takes the interface IP address from the part of the parent object id after the last ':'.
	 */
	private IPAddress findIpAddress(MOID parentmoid) {
		String objIdStr = parentmoid.getObjectId().getId();
		return new IPAddress(objIdStr.substring(objIdStr.lastIndexOf(":")+1));
	}

}
