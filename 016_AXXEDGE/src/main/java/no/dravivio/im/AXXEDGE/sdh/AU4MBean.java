package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.CBKLM;

/**
 * Adds cross-connect, xc usage and protection getters to NIMContainersMBean; AU44cMBean declares
 * the same set.
 */
public interface AU4MBean extends NIMContainersMBean {
    /**
     * Get cross connect.
     */
    CBKLM getCbklm();
    
    /**
     * Get source xc usage state.
     */
    AxxEnum getSourceXcUsage();
    
    /**
     * Get sink xc usage state.
     */
    AxxEnum getSinkXcUsage();

    /**
     * Get source protection status
     */
    AxxEnum getSourceProtectionStatus();

    /**
     * Get sink protection status
     */
    AxxEnum getSinkProtectionStatus();
    
}
