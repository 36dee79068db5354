/*
 * Points the inherited transparency resource at the axxconnect DCC channel mode table and its
 * slot, SDH port and DCC channel columns. It also builds a per-slot filter that marks slots whose
 * expected module is an inband module.
 */
package no.dravivio.im.AXXCONNECT.management;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.im.AXXEDGE.slot.ShelfUtil;
import no.dravivio.mgt.MBeanInfo;

/**
 * Transparency resource for axxconnect devices, using the axxconnect
 * DCC channel mode table.
 */

public class Transparency extends no.dravivio.im.AXXEDGE.management.Transparency {

    public Transparency(MBeanInfo info) {
        super(info);
    }

    protected String dccTableOid() {
        return "axxConnectDcnDccChannelModeTable";
    }

    protected String[] dccTableColumnOids() {
        return new String[] {
            "axxConnectDcnDccChannelModeSlot",
            "axxConnectDcnDccChannelModeSdhPort",
            "axxConnectDcnDccChannelModeDccChannel"
        };
    }

    protected boolean[] resolveModuleFilter(SnmpAdapter adapter) {
        boolean[] filter = new boolean[4];
        // The loop starts at index 2, so only slots 3 and 4 are read; entries 0 and 1 always stay
        // false.
        for (int i = 2; i < filter.length; i++) {
            // If the read throws RemoteException, the entry keeps its default false.
            try {
                Integer exp = (Integer)adapter.getAttribute("axxConnectModuleExpectedModule." + (i+1), null);
                filter[i] = ShelfUtil.isInbandModule(exp);
            } catch (RemoteException re) { /* do nothing */ }
        }
        return filter;
    }
}
