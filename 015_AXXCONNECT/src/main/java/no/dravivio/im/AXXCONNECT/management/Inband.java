/*
 * Adapts the inherited inband resource by swapping the mode enumeration name and reporting DCCM
 * inband support as unavailable.
 */
package no.dravivio.im.AXXCONNECT.management;

import no.dravivio.mgt.MBeanInfo;

public class Inband extends no.dravivio.im.AXXEDGE.management.Inband {
    public Inband(MBeanInfo info) {
        super(info);
        ENUM_MODE = "no.dravivio.im.AXXCONNECT.management.Inband:Mode";
    }

    protected boolean supportDCCMInband() {
        return false;
    }



}
