/*
 * Management interface of a cross-connect: Description and ProtectedTp have setters, while Layer,
 * Direction, Termination and the Sncp reference have only getters.
 */
package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Mo;

/** 
 * Management interface.
 */
public interface PPXCMBean extends Mo {

    public String getDescription();

    public void setDescription(String description);

    public AxxEnum getLayer();

    public AxxEnum getDirection();

    public AxxEnum getProtectedTp();

    public void setProtectedTp(AxxEnum protectedTp);

    public AxxEnum getTermination();

    public AttRef getSncp();
}
