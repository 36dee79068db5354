/*
 * Before a row is added to the global IPX RIP filter table, chooses a free filter number with the
 * inherited findFirstFreeFilterNumber over the number and type columns.
 */
package no.dravivio.im.AXXEDGE.ipx;

import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.im.AXXEDGE.ip.AbstractFilterRowCreateStrategy;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;

/**
 * IPXRIPGlobalFilterRowCreateStrategy
 */
public class IPXRIPGlobalFilterRowCreateStrategy extends AbstractFilterRowCreateStrategy {
	/* (non-Javadoc)
	 * @see no.dravivio.il.snmp.strategy.RowCreateStrategy#init(Object[], SnmpAdapter, OperationMappingEntry)
	 */
	public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry) {
		// params[1] must be the AttributeList; it is changed in place, so the row is created with
		// the chosen FilterNumber.
		AttributeList attributes = ((AttributeList)params[1]);

		String tableName = "rndIPXRipFilterGlbTable";
		String[] colOids = new String[]{"rndIPXRipFilterGlbFLnumber", "rndIPXRipFilterGlbFLtype"};

		Integer filterNumber = findFirstFreeFilterNumber(adapter, attributes, tableName, colOids);
		attributes.add(new Attribute("FilterNumber", filterNumber));
	}
}
