package no.dravivio.im.AXXCONNECT.management;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.il.snmp.strategy.ComplexTableStrategy;
import no.dravivio.im.AXXEDGE.slot.ShelfUtil;
import no.dravivio.mgt.AxxMBTable;

/**
 * DccTableStrategy supplies the axxconnect row provider for the DCC table.
 */

public class DccTableStrategy extends ComplexTableStrategy {
    /**
     * Returns the axxconnect row provider so the DCC table uses the slot filtering below.
     */
    protected AxxMBTable.RowProvider getRowProvider(String rowClassname, String oidPrefix, String snmpOid,
            String parentIndex, AxxIntConstraint rowsConstraint) {
        return new DccTableRowProvider(rowClassname, oidPrefix, snmpOid, parentIndex, rowsConstraint);
    }

    public static class DccTableRowProvider
            extends no.dravivio.im.AXXEDGE.management.DccTableStrategy.DccTableRowProvider {
        DccTableRowProvider(String rowClassname, String oidPrefix, String tableOid, String startIndex,
                AxxIntConstraint rowsConstraint) {
            super(rowClassname, oidPrefix, tableOid, startIndex, rowsConstraint);
        }

        /**
         * Queries the expected module of each slot and marks the slots
         * whose expected module is an inband module.
         *
         * @return the filtering used to filter the rows
         */
        protected boolean[] getFilteringInfo() {
            Integer[] expMods = new Integer[4]; // to be filled with each modules expected module value
            // Slots are numbered from 1, so index i asks for slot i+1. A failed read leaves that
            // entry null.
            for (int i = 0; i < expMods.length; i++) {
                try {
                    // get the expected module of module i
                    expMods[i] = (Integer) adapter.getAttribute("axxConnectModuleExpectedModule." + (i + 1), null);
                } catch (RemoteException re) {
                }
            }
            boolean[] stopper = new boolean[4];
            boolean[] filter = new boolean[4];

            for (int i = 0; i < expMods.length; i++) {
                // A slot is marked only when its expected module was read and is an inband module,
                // so a null entry always leaves its rows unmarked.
                stopper[i] = (expMods[i] != null && ShelfUtil.isInbandModule(expMods[i]));
                filter[i] = stopper[i];
            }
            return filter;
        }
    }
}
