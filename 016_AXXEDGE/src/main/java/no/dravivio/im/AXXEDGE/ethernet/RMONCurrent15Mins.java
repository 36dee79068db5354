/*
 * Passes model information to RMONSubTableStatistcs and adds no members.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.mgt.MBeanInfo;

public class RMONCurrent15Mins extends RMONSubTableStatistcs {

    public RMONCurrent15Mins(MBeanInfo info) {
        super(info);
    }

}
