/*
 * Builds DCC table rows through the parent provider and changes only the filtering flags it uses.
 */
package no.dravivio.im.OMS846.management;

import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.il.snmp.strategy.ComplexTableStrategy;
import no.dravivio.mgt.AxxMBTable;

public class DccTableStrategy extends ComplexTableStrategy {
	protected AxxMBTable.RowProvider getRowProvider(
		String rowClassname,
		String oidPrefix,
		String snmpOid,
		String parentIndex,
		AxxIntConstraint rowsConstraint) {
		return new DccTableRowProvider(rowClassname, oidPrefix, snmpOid, parentIndex, rowsConstraint);
	}

	public static class DccTableRowProvider
		extends no.dravivio.im.AXXEDGE.management.DccTableStrategy.DccTableRowProvider {

		DccTableRowProvider(
			String rowClassname,
			String oidPrefix,
			String tableOid,
			String startIndex,
			AxxIntConstraint rowsConstraint) {
				super(rowClassname, oidPrefix, tableOid, startIndex, rowsConstraint);
		}

		protected boolean[] getFilteringInfo() {
			// Four positional flags, the last two true; Transparency.resolveModuleFilter returns
			// the same array.
			return new boolean[] { false, false, true, true };
		}
		
	}
}
