/*
 * Gives the table strategy a row provider that always returns the same four row MOIDs,
 * modulePowerUsage:1 to modulePowerUsage:4, without reading any table data from the device.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.il.snmp.strategy.ComplexTableStrategy;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;

/**
 * This strategy is dependent on the rowProvider below.
 */
public class ModulePowerUsageTableStrategy extends ComplexTableStrategy {

	protected AxxMBTable.RowProvider getRowProvider(String rowClassname, String oidPrefix, String snmpOid, String parentIndex,
    		AxxIntConstraint rowsConstraint) {
		
		// The constructor arguments go unchanged to ComplexTableRowProvider.
		return new ModulePowerUsageRowProvider(rowClassname, oidPrefix, snmpOid, parentIndex, rowsConstraint);
	}
	
	/**
	 * The ModulePowerUsageRowProvider will ALWAYS create 4 rows of data.
	 */
	public static class ModulePowerUsageRowProvider extends ComplexTableRowProvider {

		ModulePowerUsageRowProvider(String rowClassname, String oidPrefix, String tableOid,
				String startIndex, AxxIntConstraint rowsConstraint) {

			super(rowClassname, oidPrefix, tableOid, startIndex, rowsConstraint);
		}
		
		public MOID[] getRows(ManagedResource mr) {
			MOIDList holder = new MOIDList();
			// The row count is fixed at four whatever the resource holds, and only the resource id
			// is taken from mr.
			for (int i = 1; i <= 4 /*magic */; i++) {
				holder.add( new MOID(rowClassname,
									 "modulePowerUsage:"+i, 
									 mr.getRID()) );
			}
			return holder.toMOIDArray();
		}
	}

}
