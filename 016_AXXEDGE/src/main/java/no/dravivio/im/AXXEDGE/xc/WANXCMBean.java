/*
 * Management interface of the WAN cross-connect bean: description, admin status and protected
 * termination point are read-write, while layer and the SNCP reference are read-only.
 */
package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Mo;

public interface WANXCMBean extends Mo {
    public String getDescription();

    public void setDescription(String description);

    public AxxEnum getLayer();

    public AxxEnum getProtectedTp();

    public void setProtectedTp(AxxEnum protectedTp);

    public AttRef getSncp();

    public AxxEnum getAdminStatus();

    public void setAdminStatus(AxxEnum adminStatus);
}
