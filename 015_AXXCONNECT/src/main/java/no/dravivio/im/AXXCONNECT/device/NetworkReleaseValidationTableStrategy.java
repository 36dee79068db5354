/*
 * Builds the row ids of a network-release-validation table from two SNMP inventory tables rather
 * than from one. The strategy's getRowProvider returns the nested provider, whose getRows fetches
 * both tables through the resource's adapter and turns device rows and selected module rows into
 * ids under the resource id. Device ids come first, then module ids, each in table row order.
 */
package no.dravivio.im.AXXCONNECT.device;

import java.util.ArrayList;

import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.strategy.ComplexTableStrategy;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;

public class NetworkReleaseValidationTableStrategy extends ComplexTableStrategy {

    /**
     * Factory hook called by the inherited strategy; the arguments pass unchanged to the provider
     * constructor.
     */
    protected AxxMBTable.RowProvider getRowProvider(String rowClassname, String oidPrefix, String snmpOid, String entryOid, AxxIntConstraint rowsConstraint) {
        return new NetworkReleaseValidationRowProvider(rowClassname, oidPrefix, snmpOid, entryOid, rowsConstraint);
    }

    public static class NetworkReleaseValidationRowProvider extends ComplexTableStrategy.ComplexTableRowProvider {

        public MOID[] getRows(ManagedResource mr) {
            SnmpResource resource = (SnmpResource)mr;
            // Keeps the adapter in the inherited field, so the provider holds the adapter of
            // whichever resource it last served.
            adapter = resource.getAdapter();
            SnmpTable deviceTable = adapter.getTable("axxConnectSwdlDeviceInventoryExtEntry", DEVICE_OIDS, -1, null);
            SnmpTable moduleTable = adapter.getTable("axxConnectSwdlModuleInventoryExtEntry", MODULE_OIDS, -1, null);
            ArrayList holder = new ArrayList();
            int i = 0;
            do {
                if (i >= deviceTable.getRowCount())
                    break;
                // A column-0 value of 3 gives "<Device>networkReleaseValidation:3"; an empty
                // device table adds nothing.
                Integer idx = (Integer)deviceTable.getValueAt(i, 0);
                MOID m = new MOID(rowClassname, (new StringBuilder()).append("<Device>networkReleaseValidation:").append(idx).toString(), mr.getRID());
                holder.add(m);
                i++;
            } while (true);
            i = 0;
            do {
                if (i >= moduleTable.getRowCount())
                    break;
                Integer idx1 = (Integer)moduleTable.getValueAt(i, 0);
                // Rows whose column 0 is null, 1 or 2 are skipped; values 5 and 2 in columns 0 and
                // 1 give "<Module>networkReleaseValidation:5.2".
                if (idx1 != null && idx1.intValue() != 1 && idx1.intValue() != 2) {
                    Integer idx2 = (Integer)moduleTable.getValueAt(i, 1);
                    MOID m = new MOID(rowClassname, (new StringBuilder()).append("<Module>networkReleaseValidation:").append(idx1).append(".").append(idx2).toString(), mr.getRID());
                    holder.add(m);
                }
                i++;
            } while (true);
            // Copies into a typed array; with no qualifying rows the result has length zero, not
            // null.
            MOID retval[] = new MOID[holder.size()];
            holder.toArray(retval);
            return retval;
        }

        NetworkReleaseValidationRowProvider(String rowClassname, String oidPrefix, String tableOid, String startIndex, AxxIntConstraint rowsConstraint) {
            super(rowClassname, oidPrefix, tableOid, startIndex, rowsConstraint);
        }

        private static final String ENT_OID = "networkReleaseValidation:";
        private static final String DEVICE_CNTXT = "<Device>";
        private static final String DEVICE_TABLE = "axxConnectSwdlDeviceInventoryExtEntry";
        private static final String DEVICE_OIDS[] = {
            "axxConnectSwdlDeviceInventoryFileExtType"
        };
        private static final String MODULE_CNTXT = "<Module>";
        private static final String MODULE_TABLE = "axxConnectSwdlModuleInventoryExtEntry";
        private static final String MODULE_OIDS[] = {
            "axxConnectSwdlModuleInventoryExtSlotNumber", "axxConnectSwdlModuleInventoryExtFileType"
        };
    }

}
