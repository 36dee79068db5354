package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.mgt.MBeanInfo;

/**
 * Forwards model information to RMONSubTableStatistcs and defines nothing else.
 */
public class RMONPast24Hours extends RMONSubTableStatistcs {

    public RMONPast24Hours(MBeanInfo info) {
        super(info);
    }

}
