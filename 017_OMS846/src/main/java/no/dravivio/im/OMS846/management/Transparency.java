/*
 * Points the parent transparency bean at this device's DCC channel mode table and its slot, SDH
 * port and channel columns, and supplies fixed module filter flags.
 */
package no.dravivio.im.OMS846.management;

import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.mgt.MBeanInfo;

public class Transparency extends no.dravivio.im.AXXEDGE.management.Transparency {
    public Transparency(MBeanInfo info) {
        super(info);
    }

    protected String dccTableOid() {
        return "oms846DcnDccChannelModeTable";
    }

    protected String[] dccTableColumnOids() {
        return new String[] { "oms846DcnDccChannelModeSlot", "oms846DcnDccChannelModeSdhPort",
                "oms846DcnDccChannelModeDccChannel" };
    }

    /**
     * The adapter is ignored and the flags match those in DccTableStrategy.
     */
    protected boolean[] resolveModuleFilter(SnmpAdapter adapter) {
        return new boolean[] { false, false, true, true };
    }
}
