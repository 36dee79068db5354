/*
 * Overrides four prefix getters of the AXXEDGE alarm row-create strategy with the AXXCONNECT WAN,
 * LAN, WANX and LANX port ifIndex object names, each ending in a dot so an index can be appended.
 */
package no.dravivio.im.AXXCONNECT.ethernet;

public class RMONAlarmRowCreateStrategy extends no.dravivio.im.AXXEDGE.ethernet.RMONAlarmRowCreateStrategy {

    protected String getWanPortIfIndexOid() {
        return "axxConnectWanPortIfIndex.";
    }

    protected String getLanPortIfIndexOid() {
        return "axxConnectEthPortIfIndex.";

    }

    protected String getWanXPortIfIndexOid() {
        return "axxConnectWanXPortIfIndex.";
    }

    protected String getLanXPortIfIndexOid() {
        return "axxConnectEthLanXPortIfIndex.";

    }
}
