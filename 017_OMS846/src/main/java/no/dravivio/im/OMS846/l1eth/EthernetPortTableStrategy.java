/*
 * Lists the rows of an Ethernet port table as MOIDs, one per index from 49 up to a maximum chosen
 * by the module in slot 4. getRowProvider hands the table settings to the nested provider. For
 * each index, getRows builds an MOID from the table OID and the resource id.
 * resolveMaxBridgeNumber reads the module code from the device.
 */
package no.dravivio.im.OMS846.l1eth;

import java.util.ArrayList;

import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.strategy.ComplexTableStrategy;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.EquipmentCommunicationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;

public class EthernetPortTableStrategy extends ComplexTableStrategy {
	protected AxxMBTable.RowProvider getRowProvider(
		String rowClassname,
		String oidPrefix,
		String snmpOid,
		String parentIndex,
		AxxIntConstraint rowsConstraint) {

		return new EthernetPortTableRowProvider(
			rowClassname,
			oidPrefix,
			snmpOid,
			parentIndex,
			rowsConstraint);
	}

	public static class EthernetPortTableRowProvider extends ComplexTableRowProvider {
		EthernetPortTableRowProvider(
			String rowClassname,
			String oidPrefix,
			String tableOid,
			String startIndex,
			AxxIntConstraint rowsConstraint) {

			super(rowClassname, oidPrefix, tableOid, startIndex, rowsConstraint);
		}

		public MOID[] getRows(ManagedResource mr) {

			ArrayList holder = new ArrayList();

			// A maximum of 49 yields one row (index 49); 52 yields four rows (49 to 52).
			int max = resolveMaxBridgeNumber(mr);

			// bridges are numbered from 49 up to the resolved maximum
			for (int i = 49; i <= max; i++) {
				holder.add(new MOID(rowClassname, tableOid + ":" + i, mr.getRID()));
			}

			MOID[] rc = new MOID[holder.size()];
			rc = (MOID[]) holder.toArray(rc);

			return rc;
		}

		private int resolveMaxBridgeNumber(ManagedResource mr) {

			// The default of 52 stands when the attribute is null or the read fails with anything
			// but a communication error.
			int rc = 52;

			try {

				// If mr is not an SnmpResource, the ClassCastException is caught below and the
				// default is kept.
				SnmpAdapter adapter = ((SnmpResource)mr).getAdapter();

				// retrieve the module in slot 4 of the device...
				Integer val = (Integer) adapter.getAttribute(
					"oms846SlotExpectedOrInstalledModule.4",
					null);

				if (val != null) {
					// Module code 29 limits the table to the single index 49; any other code gives
					// 52.
					rc = (val.intValue() == 29) ? 49 : 52;
				}

			} catch (EquipmentCommunicationException ece) {
				// Communication failures propagate so callers see the device as unreachable rather
				// than getting default rows.
				throw ece;
			} catch (Exception ex) {
				// keep the default
			}
			return rc;
		}
	}
}
