package no.dravivio.im;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.security.AxxLoginException;

/**
 * Management interface of the craft object, which connects a local terminal to one NE.
 */
public interface AXXCraftMBean extends Mo {

    /**
     * Loads the equipment at the host, replacing the one connected before.
     *
     * @return the root MOID of the equipment, or null when none was loaded
     */
    MOID connect(String user, String community, String host) throws AxxLoginException;

    /**
     * @return true when the equipment's resource was removed
     */
    boolean removeEquipment(RID rid);

    /**
     * Brings the alarms of the connected NE up to date.
     */
    void resynchAlarms(MOID neMoid);
}
