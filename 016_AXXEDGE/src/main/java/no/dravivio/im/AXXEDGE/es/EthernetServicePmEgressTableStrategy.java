/*
 * Supplies a complex-table strategy whose row provider keeps only the rows that the base provider
 * finds and whose index part ends with ".2". The base strategy calls getRowProvider as a hook to
 * get this provider. The provider filters inside getRows and reads the suffix from getRowIdSuffix,
 * so a subclass can change the suffix without touching the loop.
 */
package no.dravivio.im.AXXEDGE.es;

import java.util.ArrayList;

import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.il.snmp.strategy.ComplexTableStrategy;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagedResource;

public class EthernetServicePmEgressTableStrategy extends ComplexTableStrategy {
	
	protected AxxMBTable.RowProvider getRowProvider(String rowClassname, String oidPrefix, String snmpOid, 
			String parentIndex, AxxIntConstraint rowsConstraint) {
		
		return new EthernetServicePmTableRowProvider(rowClassname, oidPrefix, snmpOid, parentIndex, rowsConstraint);
	}
	
	public static class EthernetServicePmTableRowProvider extends ComplexTableRowProvider {
		
		public EthernetServicePmTableRowProvider(String rowClassname, String oidPrefix, String tableOid, 
				String startIndex, AxxIntConstraint rowsConstraint) {
			super(rowClassname, oidPrefix, tableOid, startIndex, rowsConstraint);
		}
		
		
		public MOID[] getRows(ManagedResource mr) {
			MOID[] allRows = super.getRows(mr);
			ArrayList holder = new ArrayList();
			for (int i = 0; i < allRows.length; i++) {
				String idx = MOIDUtil.getIndexPart(allRows[i]);
				// This is a plain string suffix test. Index "3.5.2" is kept, while "3.5.12" is
				// dropped because its last two characters are "12".
				if(idx.endsWith(getRowIdSuffix())) {
					holder.add(allRows[i]);
				}
			}
			// The typed array is sized from the list so that toArray fills it and returns MOID[]
			// rather than Object[]. An empty match list gives an empty array, not null.
			allRows = new MOID[holder.size()];
			allRows = (MOID[]) holder.toArray(allRows);
			return allRows;
		}
		
		protected String getRowIdSuffix() {
			// The suffix includes the dot, so a whole last index component of 2 is needed.
			return ".2";
		}
	}
}
