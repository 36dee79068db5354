/*
 * Only forwards model information to the RMONSubTableStatistcs constructor.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.mgt.MBeanInfo;

public class RMONCurrent24Hours extends RMONSubTableStatistcs {

    public RMONCurrent24Hours(MBeanInfo info) {
        super(info);
    }

}
