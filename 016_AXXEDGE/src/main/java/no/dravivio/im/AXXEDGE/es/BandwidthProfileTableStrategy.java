/*
 * Table strategy whose row provider lists bandwidth-profile rows. When the resource lacks the
 * "esrelx" feature, the provider drops rows whose index is 3 or less. getRowProvider builds this
 * provider from the same arguments.
 */
package no.dravivio.im.AXXEDGE.es;

import java.util.ArrayList;

import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.il.snmp.strategy.ComplexTableStrategy;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagedResource;

public class BandwidthProfileTableStrategy extends ComplexTableStrategy {

    protected AxxMBTable.RowProvider getRowProvider(String rowClassname, String oidPrefix,
            String snmpOid, String parentIndex, AxxIntConstraint rowsConstraint) {

        return new BandwidthProfileTableRowProvider(rowClassname, oidPrefix,
                snmpOid, parentIndex, rowsConstraint);
    }

    public static class BandwidthProfileTableRowProvider
            extends ComplexTableStrategy.ComplexTableRowProvider {
        public BandwidthProfileTableRowProvider(String rowClassname,
                String oidPrefix, String tableOid, String startIndex,
                AxxIntConstraint rowsConstraint) {

            super(rowClassname, oidPrefix, tableOid, startIndex,
                    rowsConstraint);
        }


        @Override
        public MOID[] getRows(ManagedResource mr) {
            MOID[] allRows = super.getRows(mr);

            //keep only rows with idx greater than 3 if feature not supported
            if (!supportEgressRL(mr)) {
                ArrayList holder = new ArrayList();
                for (int i=0; i<allRows.length; i++) {
                    // The filter uses the integer index component at position 1 of each row's
                    // MOID.
                    int idx = MOIDUtil.parseIntIndexAt(allRows[i],1);
                    if (idx > 3) {
                        holder.add(allRows[i]);
                    }
                }
                // toArray fills the presized array, so the result is a MOID[] rather than an
                // Object[].
                allRows = new MOID[holder.size()];
                allRows = (MOID[])holder.toArray(allRows);
            }
            
            return allRows;
        }

        private boolean supportEgressRL(ManagedResource mr) {
            return mr.getFeatures(false).isEnabled("esrelx");
        }
    }
}
