/*
 * Lists the rows of an IP address table, keeping only rows whose filter column holds one marker
 * value. The strategy hands the mapping entry's filter and index column names to the row provider.
 * The provider's getRows reads those columns through the SNMP adapter and joins each matching
 * row's index values with ".". Each result then becomes a MOID of the row class under the OID
 * prefix.
 */
package no.dravivio.im.AXXEDGE.management;

import java.util.StringTokenizer;
import java.util.Vector;

import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.strategy.ComplexFilteredTableEntry;
import no.dravivio.il.snmp.strategy.ComplexFilteredTableStrategy;
import no.dravivio.il.snmp.strategy.ComplexTableStrategy;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.RID;

public class IpAddressComplexTableStrategy extends ComplexFilteredTableStrategy {
	/**
	 * Marker values matched against the filter column: 1000 for management addresses, 1001 when
	 * the start index names the OSI management interfaces.
	 */
	private static int ADDR_MGMT = 1000;
	private static int ADDR_OSI =  1001;

	protected AxxMBTable.RowProvider getRowProvider( String rowClassname, String oidPrefix, String snmpOid, String parentIndex, AxxIntConstraint rowsConstraint) {
		ComplexFilteredTableEntry entry = (ComplexFilteredTableEntry) mappingEntry;

		return new IpAddressComplexTableRowProvider(entry.getFilterColumnName(),entry.getIndexColumnName(),
													rowClassname,
													oidPrefix,
													snmpOid,
													parentIndex,
													rowsConstraint);
	}

	public static class IpAddressComplexTableRowProvider extends ComplexTableStrategy.ComplexTableRowProvider {
		private String filterColumnName;
		private String indexColumnName;
		private int[] filter = new int[0];

		IpAddressComplexTableRowProvider( String filterColName,
										  String indexColName,
										  String rowClassname,
										  String oidPrefix,
										  String tableOid,
										  String startIndex,
										  AxxIntConstraint rowsConstraint)
		{
			super(rowClassname, oidPrefix, tableOid, startIndex, rowsConstraint);

			this.indexColumnName = indexColName;
			this.filterColumnName = filterColName;
		}

		@Override
		public MOID[] getRows( ManagedResource mr) {
			boolean indexEqualFilter = false;
			SnmpResource resource = (SnmpResource) mr;
			RID rid = resource.getRID();
			SnmpAdapter adapter = resource.getAdapter();

			// Rebuilt on every call, so the choice always follows this provider's startIndex.
			filter = new int[]{ADDR_MGMT};
			if (startIndex.startsWith("Osi.managementInterfaces")) {
				filter = new int[]{ADDR_OSI};
			}

			Vector indexTable = new Vector();
			String[] oids = null;
			if (indexColumnName.indexOf(",") >= 0) {
				StringTokenizer st = new StringTokenizer( indexColumnName, ",");
				oids = new String[st.countTokens()+1];
				int i = 0;
				// the filter column is skipped here and appended last
				do {
					oids[i] = st.nextToken();
					if (oids[i].equalsIgnoreCase(filterColumnName)) {
						indexEqualFilter = true;
					} else {
						i++;
					}
				} while (st.hasMoreTokens());
				oids[i] = filterColumnName;
				// When the filter column is also an index column, oids has one empty slot at the
				// end, which is dropped here; e.g. index "a,f" with filter "f" ends as [a, f].
				if (indexEqualFilter) {
					Vector help = new Vector();
					for (int o = 0; o < oids.length - 1; o++) {
						help.add(oids[o]);
					}
					oids = new String[help.size()];
					help.copyInto(oids);
				}
			} else {
				oids = new String[2];
				oids[0] = indexColumnName;
				oids[1] = filterColumnName;
			}

			SnmpTable helpTable = adapter.getTable(tableOid, oids, -1, null);
			// The number of joined columns is tableSize - 1: with "a,b" and filter "f", oids is
			// [a, b, f] and columns 0 and 1 form the index. With "a,f" and filter "f", oids is [a,
			// f] and both form it, so the filter value is then part of the index.
			int tableSize = indexEqualFilter?oids.length+1:oids.length;

			for (int i = 0; i < helpTable.getRowCount(); i++) {
				// The filter value is always in the last requested column.
				Integer readVal = (Integer)helpTable.getValueAt(i, oids.length - 1);
				if (readVal != null) {
					for (int j = 0; j < filter.length; j++) {
						if (readVal.intValue() == filter[j]) {
							String ind = new String();
							for (int o = 0; o < tableSize -1; o++) {
								if (o > 0) {
									ind += ".";
								}
								ind += helpTable.getValueAt(i, o).toString();
							}
							indexTable.addElement(ind);
							// Ends the filter loop after the first match, so each row is added at
							// most once.
							j = filter.length;
						}
					}
				}
			}

			MOID[] moids = new MOID[indexTable.size()];
			if (oidPrefix == null) {
				// Stored in the field, so later calls reuse the table OID as prefix.
				oidPrefix = tableOid;
			}

			for (int i = 0; i < moids.length; i++) {
				// e.g. prefix "P" and joined index "10.3" give the id "P:10.3".
				String id = oidPrefix + ":" + (String) indexTable.elementAt(i);
				moids[i] = new MOID(rowClassname, id, rid);
			}

			return moids;
		}
	}
}
