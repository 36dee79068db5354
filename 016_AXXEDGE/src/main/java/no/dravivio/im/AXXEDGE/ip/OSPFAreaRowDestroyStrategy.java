package no.dravivio.im.AXXEDGE.ip;

import java.util.HashMap;

import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.strategy.RowDestroyStrategy;
import no.dravivio.mgt.MOID;

/**
 * OSPFAreaRowDestroyStrategy
 */

public class OSPFAreaRowDestroyStrategy extends RowDestroyStrategy {


	protected void includeAdditionalValues(Object[] params,
		       SnmpAdapter adapter,
		       OperationMappingEntry opEntry, 
		       HashMap vbs) {

        MOID rowMoid = (MOID)params[0];

			// Get the row moid and find the index of the OSPF Area
			String index = rowMoid.getObjectId().toString();
			// 58 is ':', so the index is the part after the last colon of the row object id.
			index = index.substring(index.lastIndexOf(58)+1);

			// Find the index of the row(s) in the ospfStubAreaTable that has the same area index
			boolean deleteStub = false;

			String  stubTableName = "ospfStubAreaTable";
			String[] stubTableCols = { "ospfStubAreaId" };

			SnmpTable stubTable = adapter.getTable(stubTableName, stubTableCols, -1, null);
			// Stops at the first stub row whose area id equals the area index.
			for (int i = 0; i < stubTable.getRowCount() && !deleteStub; i++) {
				String address = (String)stubTable.getValueAt(i, 0);
				if (address.toString().equals(index)) {
					deleteStub = true;
				}
			}

			if (deleteStub) {
				// The stub row index is the area id plus ".0". Status 6 destroys it. This is sent
				// directly through the adapter, not added to vbs.
				String snmpoid = "ospfStubStatus." + index + ".0";
				adapter.setAttribute(snmpoid, new Integer(6), null);
			}

	}

}
