/*
 * Builds in-band management table rows through the parent provider, supplying this device's module
 * codes and OID prefixes. getModuleInfo returns four codes: three fixed, and the fourth read from
 * the expected-module attribute at index 4 on the device.
 */
package no.dravivio.im.OMS846.management;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.il.snmp.strategy.ComplexTableStrategy;
import no.dravivio.mgt.AxxMBTable;

public class InbandTableStrategy extends ComplexTableStrategy {
    protected AxxMBTable.RowProvider getRowProvider(String rowClassname, String oidPrefix, String snmpOid, String parentIndex,
            AxxIntConstraint rowsConstraint) {
        return new InbandTableRowProvider(rowClassname, oidPrefix, snmpOid, parentIndex, rowsConstraint);
    }

    public static class InbandTableRowProvider
            extends no.dravivio.im.AXXEDGE.management.InbandTableStrategy.InbandTableRowProvider {

        InbandTableRowProvider(String rowClassname, String oidPrefix, String tableOid, String startIndex,
                AxxIntConstraint rowsConstraint) {
            super(rowClassname, oidPrefix, tableOid, startIndex, rowsConstraint);
        }

        protected Integer[] getModuleInfo() {
            Integer[] expMods = new Integer[4];
            expMods[0] = new Integer(23);
            expMods[1] = new Integer(23);
            expMods[2] = new Integer(25);
            try {
                // The OID becomes "oms846ModuleExpectedModule.4"; a RemoteException leaves this
                // entry null, so callers of getModuleInfo must allow a null fourth element.
                expMods[3] = (Integer) adapter.getAttribute(getExpectedModuleOid() + 4, null);
            } catch (RemoteException re) {
            }
            return expMods;
        }

        protected String getExpectedModuleOid() {
            return "oms846ModuleExpectedModule.";
        }

        /**
         * Prefix for the count of allocated WAN ports; the parent provider appends the index.
         */
        protected String getNumWanXPortsOid() {
            return "oms846WanXNumberOfWanXPortsAllocated.";
        }
    }
}
