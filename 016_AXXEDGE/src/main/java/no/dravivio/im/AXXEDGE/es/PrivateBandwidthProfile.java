/*
 * Bandwidth profile whose changeMBeanInfo returns the given MBeanInfo unchanged.
 */
package no.dravivio.im.AXXEDGE.es;

import no.dravivio.mgt.MBeanInfo;

public class PrivateBandwidthProfile extends BandwidthProfile {
    
    public PrivateBandwidthProfile(MBeanInfo info)
    {
        super(info);     
    }
    
    protected MBeanInfo changeMBeanInfo( MBeanInfo info) {
        return info;
    }
}
