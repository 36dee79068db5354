/*
 * Builds the row list for the network release validation table from three SNMP inventory tables,
 * device, module and remote, read through the resource's adapter. Each row's index columns are
 * joined with dots after a context marker and a shared prefix to form a MOID, and the markers are
 * the same strings NetworkReleaseValidation compares against. The result lists all device rows
 * first, then the module rows, then the remote rows.
 */
package no.dravivio.im.AXXEDGE.device;

import java.util.ArrayList;

import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.strategy.ComplexTableStrategy;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;

/**
 * This strategy is dependent on the rowProvider below.
 */
public class NetworkReleaseValidationTableStrategy extends ComplexTableStrategy {

	protected AxxMBTable.RowProvider getRowProvider(String rowClassname, String oidPrefix, String snmpOid, String parentIndex,
    		AxxIntConstraint rowsConstraint) {
		
		return new NetworkReleaseValidationRowProvider(rowClassname, oidPrefix, snmpOid, parentIndex, rowsConstraint);
	}
	
	public static class NetworkReleaseValidationRowProvider extends ComplexTableRowProvider {
		
		/**
		 * Prefix placed after the context marker; for example device index 1 gives
		 * "<Device>networkReleaseValidation:1".
		 */
		private static final String ENT_OID = "networkReleaseValidation:";
		
		// device context
		private static final String DEVICE_CNTXT = "<Device>";
		private static final String DEVICE_TABLE = "axxEdgeSwdlDeviceInventoryExtEntry";
		/**
		 * getRows reads the columns of each table by position, so the index columns must stay
		 * first and in this order, or the MOIDs built will change.
		 */
		private static final String[] DEVICE_OIDS = {
			"axxEdgeSwdlDeviceInventoryFileExtType"
		};
		

		// module context
		private static final String MODULE_CNTXT = "<Module>";
		private static final String MODULE_TABLE = "axxEdgeSwdlModuleInventoryExtEntry";
		private static final String[] MODULE_OIDS = {
			"axxEdgeSwdlModuleInventoryExtSlotNumber",
			"axxEdgeSwdlModuleInventoryExtFileType"			
		};
		
		
		// remote context
		private static final String REMOTE_CNTXT = "<Remote>";
		private static final String REMOTE_TABLE = "axxEdgeSwdlRemModuleInventoryExtEntry";
		private static final String[] REMOTE_OIDS = {
			"axxEdgeSwdlRemModuleInventoryExtSlotNumber",
			"axxEdgeSwdlRemModuleInventoryExtPortNumber",
			"axxEdgeSwdlRemModuleInventoryExtFileType"
		};
		
		NetworkReleaseValidationRowProvider(String rowClassname, String oidPrefix, String tableOid,
				String startIndex, AxxIntConstraint rowsConstraint) {

			super(rowClassname, oidPrefix, tableOid, startIndex, rowsConstraint);
		}
		
		public MOID[] getRows(ManagedResource mr) {
			

			SnmpResource resource = (SnmpResource)mr;
			// adapter is an inherited field set here from the resource; mr must be an
			// SnmpResource, or the cast throws ClassCastException.
			adapter = resource.getAdapter();
			
			// ugly way of getting multiple tables
			SnmpTable deviceTable = adapter.getTable(DEVICE_TABLE, DEVICE_OIDS, -1, null);
			SnmpTable moduleTable = adapter.getTable(MODULE_TABLE, MODULE_OIDS, -1, null);
			SnmpTable remoteTable = adapter.getTable(REMOTE_TABLE, REMOTE_OIDS, -1, null);

			// the index columns come first in each table
			
			// create the list
			ArrayList holder = new ArrayList();
			
			// get all the relevant data for device context
			for (int i = 0; i < deviceTable.getRowCount(); i++) {
				// Column 0 is the device index, the only column listed in DEVICE_OIDS.
				Integer idx = (Integer)deviceTable.getValueAt(i,0);
				MOID m = new MOID(rowClassname,
								  DEVICE_CNTXT+ENT_OID+idx, 
								  mr.getRID());
				holder.add(m);
			}
			
			// get all the relevant data for module context
			for (int i = 0; i < moduleTable.getRowCount(); i++) {
				// Module rows join the slot number and the next column; for example 3 and 1 give
				// "<Module>networkReleaseValidation:3.1".
				Integer idx1 = (Integer)moduleTable.getValueAt(i,0);
				Integer idx2 = (Integer)moduleTable.getValueAt(i,1);
				MOID m = new MOID(rowClassname,
						  MODULE_CNTXT+ENT_OID+idx1+"."+idx2, 
						  mr.getRID());
				holder.add(m);				
			}
			
			// get all the relevant data for remote context
			for (int i = 0; i < remoteTable.getRowCount(); i++) {
				// Remote rows join three columns; for example 2, 4 and 1 give
				// "<Remote>networkReleaseValidation:2.4.1".
				Integer idx1 = (Integer)remoteTable.getValueAt(i,0);
				Integer idx2 = (Integer)remoteTable.getValueAt(i,1);
				Integer idx3 = (Integer)remoteTable.getValueAt(i,2);
				MOID m = new MOID(rowClassname,
						  REMOTE_CNTXT+ENT_OID+idx1+"."+idx2+"."+idx3, 
						  mr.getRID());
				holder.add(m);				
			}

			// The list is copied into a typed array, and empty tables give a zero-length array.
			MOID[] retval = new MOID[holder.size()];
			holder.toArray(retval);
			
			return retval;
		}
	}

}
