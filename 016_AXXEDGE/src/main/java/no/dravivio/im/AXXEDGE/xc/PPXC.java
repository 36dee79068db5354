/*
 * Cross-connect MBean whose Sncp attribute is worked out on each read. From ProtectedTp and
 * Direction it picks the SncpA or SncpB MOID from the resource and creates that MBean when the
 * MOID is new. It then deletes the previously referenced MBean and caches the new reference.
 */
package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;

public class PPXC extends AbstractXC {

    /**
     * Holds the last reference returned by getSncp; the shared empty nullRef means no Sncp is
     * currently referenced.
     */
    private AttRef sncp = nullRef;

    private static AttRef nullRef = new AttRef();

    public PPXC(MBeanInfo info) {
        super(info);
    }

    public AttRef getSncp() {
        MOID oldSncpMoid = sncp.getMoid();

        AxxEnum protectedTp = (AxxEnum) getAttribute("ProtectedTp");
        AxxEnum direction = (AxxEnum) getAttribute("Direction");

        // E.g. ProtectedTp 2 with Direction 2 reads SncpA, ProtectedTp 3 reads SncpB whatever the
        // direction, and ProtectedTp 1 always drops the reference.
        if (protectedTp.value() != 1 && (direction.value() == 2 || protectedTp.value() == 3)) {
            MOID id = getId();
            MOID sncpMoid = null;
            switch (protectedTp.value()) {
                case 2:
                    sncpMoid = (MOID) resource.getAttribute(id, "SncpA");
                    break;
                case 3:
                    sncpMoid = (MOID) resource.getAttribute(id, "SncpB");
                    break;
            }
            // A missing MOID clears the reference, including the case of a ProtectedTp value that
            // no switch case matches.
            if (sncpMoid != null) {
                // An unchanged MOID keeps the cached reference and skips both delete and create.
                if (!sncpMoid.equals(oldSncpMoid)) {
                    if (oldSncpMoid != null)
                        delete(oldSncpMoid);
                    try {
                        ManagementServer server = context.getManagementServer();
                        server.create(sncpMoid, null, null);
                    } catch (InstanceAlreadyExistsException iaee) {
                        // ignore
                    } catch (MBeanException e) {
                        throw new OperationException(e.getMessage(), e);
                    }
                    sncp = new AttRef(sncpMoid);
                }
            } else {
                if (oldSncpMoid != null)
                    delete(oldSncpMoid);
                sncp = nullRef;
            }
        } else {
            if (oldSncpMoid != null)
                delete(oldSncpMoid);
            sncp = nullRef;
        }

        return sncp;
    }
}
