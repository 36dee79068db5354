/*
 * Supplies the rows of a table through a row provider that keeps rows only for slots whose
 * expected module is an inband module, the reverse of the DCC filter. InbandTableRowProvider reads
 * the expected module type of slots 1 to 4, and for module type 20 also the number of allocated
 * WanX ports. It then keeps one row per port and can cap the port number.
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

public class InbandTableStrategy extends ComplexTableStrategy {

    protected AxxMBTable.RowProvider getRowProvider(String rowClassname, String oidPrefix, String snmpOid, String parentIndex, AxxIntConstraint rowsConstraint) {
        return new InbandTableRowProvider(rowClassname, oidPrefix, snmpOid, parentIndex, rowsConstraint);
    }

    public static class InbandTableRowProvider extends ComplexTableStrategy.ComplexTableRowProvider {

        public InbandTableRowProvider(String rowClassname, String oidPrefix, String tableOid, String startIndex, AxxIntConstraint rowsConstraint) {
            super(rowClassname, oidPrefix, tableOid, startIndex, rowsConstraint);
        }

        @Override
        public MOID[] getRows(ManagedResource mr) {
            MOID[] allRows = super.getRows(mr);
            SnmpResource resource = (SnmpResource)mr;
            // adapter is assigned before getModuleInfo and the WanX read, both of which use it.
            adapter = resource.getAdapter();
            Integer[] expMods = getModuleInfo();
            boolean[] filter = new boolean[expMods.length];
            int[] stopper = new int[expMods.length];
            for (int i = 0; i < expMods.length; i++) {
                // A slot whose module type could not be read is null here and counts as not
                // inband, so all its rows are dropped.
                filter[i] = (expMods[i] != null && ShelfUtil.isInbandModule(expMods[i]));
                // On module type 20 with 14 WanX ports allocated only ports 1 & 2 are listed.
                if (filter[i] && (expMods[i].intValue() == 20)) {
                    Integer numWanx = (Integer)adapter.getAttribute(getNumWanXPortsOid() + (i + 1), null);
                    if (numWanx != null && numWanx.intValue() == 14) {
                        // stopper holds the highest port to list for the slot; -1 means no cap.
                        stopper[i] = 2;
                    } else {
                        stopper[i] = -1;
                    }
                } else {
                    stopper[i] = -1;
                }

            }
            ArrayList holder = new ArrayList();
            for (int i = 0; i < allRows.length; i++) {
                MOID nextRow = allRows[i];
                if (isValid(nextRow, filter, stopper)) {
                    holder.add(nextRow);
                }
            }
            MOID[] retval = new MOID[holder.size()];
            holder.toArray(retval);
            return retval;
        }

        private boolean isValid(MOID m, boolean[] filter, int[] stopper) {
            int slot = MOIDUtil.parseIntIndexAt(m, 1);
            if (filter[slot-1]) {
                String oid = m.getObjectId().toString();
                // Example with slot 1 on module 20 and 14 WanX ports (stopper 2): index 1.2.1 is
                // kept, 1.3.1 is dropped because port 3 exceeds 2, and 1.2.2 is dropped because it
                // does not end in .1.
                if (oid.endsWith(".1")) { // only the first of the x.2 channels is listed,
                                          // one row per port
                    if (stopper[slot-1] != -1) {
                        // skip ports above the stopper
                        int port = MOIDUtil.parseIntIndexAt(m, 2);
                        if (port > stopper[slot-1])
                            return false;
                    }
                    return true;
                }
            }
            // Rows on slots not flagged as inband, and channel rows other than .1, end here.
            return false;
        }

        /** @return the expected module type per slot, null where unknown
         */
        protected Integer[] getModuleInfo() {
            Integer expMods[] = new Integer[4];
            for (int i = 0; i < expMods.length; i++) {
                try {
                    // A failed read leaves the slot's entry null.
                    expMods[i] = (Integer)adapter.getAttribute(getExpectedModuleOid() + (i + 1), null);
                } catch (RemoteException re) {
                    // ignore
                }
            }
            return expMods;
        }

        /** OID prefix of the expected module type, completed with the slot number. */
        protected String getExpectedModuleOid() {
            return "axxEdgeModuleExpectedModule.";
        }

        /**
         * OID prefix of the allocated WanX port count, completed with the slot number as in
         * getNumWanXPortsOid() + (i + 1).
         */
        protected String getNumWanXPortsOid() {
            return "axxEdgeWanXNumberOfWanXPortsAllocated.";
        }

    }

}
