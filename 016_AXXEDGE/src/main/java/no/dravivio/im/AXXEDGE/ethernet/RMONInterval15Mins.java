/*
 * Passes model information straight to RMONSubTableStatistcs; no own behaviour.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.mgt.MBeanInfo;

public class RMONInterval15Mins extends RMONSubTableStatistcs {

    public RMONInterval15Mins(MBeanInfo info) {
        super(info);
    }

}
