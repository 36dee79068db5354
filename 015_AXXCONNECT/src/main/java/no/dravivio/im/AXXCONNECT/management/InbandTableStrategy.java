/*
 * Gives the inband table a row provider that reuses the inherited inband row logic but points it
 * at axxconnect MIB names for each slot's expected module and the allocated WanX port count.
 * getRowProvider is the factory hook, and the two OID methods are the only behaviour the nested
 * provider changes.
 */
package no.dravivio.im.AXXCONNECT.management;

import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.il.snmp.strategy.ComplexTableStrategy;
import no.dravivio.mgt.AxxMBTable;

/**
 * InbandTableStrategy is responsible for obtaining the inband rows.
 */

public class InbandTableStrategy extends ComplexTableStrategy {
    protected AxxMBTable.RowProvider getRowProvider(String rowClassname, String oidPrefix, String snmpOid,
            String parentIndex, AxxIntConstraint rowsConstraint) {
        return new InbandTableRowProvider(rowClassname, oidPrefix, snmpOid, parentIndex, rowsConstraint);
    }

    public static class InbandTableRowProvider
            extends no.dravivio.im.AXXEDGE.management.InbandTableStrategy.InbandTableRowProvider {
        InbandTableRowProvider(String rowClassname, String oidPrefix, String tableOid, String startIndex,
                AxxIntConstraint rowsConstraint) {
            super(rowClassname, oidPrefix, tableOid, startIndex, rowsConstraint);
        }

        /**
         * The trailing dot lets a caller append an index to form the full attribute name; the WanX
         * prefix below ends the same way.
         */
        protected String getExpectedModuleOid() {
            return "axxConnectModuleExpectedModule.";
        }

        protected String getNumWanXPortsOid() {
            return "axxConnectWanXNumberOfWanXPortsAllocated.";
        }
    }
}
