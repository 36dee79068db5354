package no.dravivio.im.OMS846.management;

import no.dravivio.mgt.MBeanInfo;

public class Inband extends no.dravivio.im.AXXEDGE.management.Inband {
    /**
     * Creates a new <code>Inband</code> instance.
     *
     * @param info a <code>MBeanInfo</code> value
     */
    public Inband(MBeanInfo info) {
        super(info);

        // Assigned after super(), so it replaces any value the base constructor set.
        ENUM_MODE = "no.dravivio.im.OMS846.management.Inband:Mode";
    }

    /**
     * DCCM inband is reported as unsupported.
     */
    protected boolean supportDCCMInband() {
        return false;
    }
}
