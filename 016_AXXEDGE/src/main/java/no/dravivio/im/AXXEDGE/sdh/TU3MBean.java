/*
 * Extends NIMContainersMBean with read-only getters for CBKLM and sink and source XcUsage and
 * protection status.
 */
package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.CBKLM;

public interface TU3MBean extends NIMContainersMBean {
    CBKLM getCbklm();

    AxxEnum getSinkXcUsage();

    AxxEnum getSourceXcUsage();

    AxxEnum getSinkProtectionStatus();

    AxxEnum getSourceProtectionStatus();

}
