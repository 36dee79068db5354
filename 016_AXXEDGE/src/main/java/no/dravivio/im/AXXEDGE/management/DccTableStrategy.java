/*
 * Supplies the rows of a table through a row provider that drops every row belonging to a slot
 * whose expected module is an inband module. The strategy only swaps in DccTableRowProvider. That
 * provider takes the full row list from its parent, reads the expected module type of slots 1 to 4
 * over the SNMP adapter, and keeps a row only when its slot was not flagged.
 */
package no.dravivio.im.AXXEDGE.management;

import java.util.ArrayList;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.strategy.ComplexTableStrategy;
import no.dravivio.im.AXXEDGE.slot.ShelfUtil;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagedResource;

public class DccTableStrategy extends ComplexTableStrategy {

    /**
     * Called by the parent strategy to build the provider; passing the arguments straight through
     * keeps the parent's row discovery unchanged.
     */
    protected AxxMBTable.RowProvider getRowProvider(String rowClassname, String oidPrefix, String snmpOid, String parentIndex, AxxIntConstraint rowsConstraint) {
        return new DccTableRowProvider(rowClassname, oidPrefix, snmpOid, parentIndex, rowsConstraint);
    }

    public static class DccTableRowProvider extends ComplexTableStrategy.ComplexTableRowProvider {

        public DccTableRowProvider(String rowClassname, String oidPrefix, String tableOid, String startIndex, AxxIntConstraint rowsConstraint) {
            super(rowClassname, oidPrefix, tableOid, startIndex, rowsConstraint);
        }

        @Override
        public MOID[] getRows(ManagedResource mr) {
            MOID[] allRows = super.getRows(mr);
            // filter out the rows of slots which hold inband modules
            SnmpResource resource = (SnmpResource)mr;
            // The adapter field must be set here, before getFilteringInfo, because that method
            // reads the device through it.
            adapter = resource.getAdapter();
            boolean[] filter = getFilteringInfo();
            ArrayList holder = new ArrayList();
            for (int i = 0; i < allRows.length; i++) {
                MOID nextRow = allRows[i];
                if (isValid(nextRow, filter)) {
                    holder.add(nextRow);
                }
            }
            MOID[] retval = new MOID[holder.size()];
            holder.toArray(retval);
            return retval;
        }

        private boolean isValid(MOID m, boolean[] filter) {
            // Index position 1 holds the slot number, counted from 1, so slot 2 maps to filter[1];
            // a slot outside 1 to 4 fails the array lookup.
            int slot = MOIDUtil.parseIntIndexAt(m, 1);
            return !filter[slot-1];
        }

        /** @return true for each slot whose rows are filtered out (inband modules)
         */
        protected boolean[] getFilteringInfo() {
            boolean filter[] = new boolean[4];
            for (int i = 0; i < filter.length; i++) {
                try {
                    // Reads for example axxEdgeModuleExpectedModule.3 for slot 3; if the read
                    // fails the entry stays false and that slot's rows are kept.
                    Integer exp = (Integer)adapter.getAttribute(getExpectedModuleOid() + (i + 1), null);
                    filter[i] = ShelfUtil.isInbandModule(exp);
                } catch (RemoteException re) {
                    // ignore
                }
            }
            return filter;
        }

        /** OID prefix of the expected module type, completed with the slot number. */
        protected String getExpectedModuleOid() {
            return "axxEdgeModuleExpectedModule.";
        }

    }
}
