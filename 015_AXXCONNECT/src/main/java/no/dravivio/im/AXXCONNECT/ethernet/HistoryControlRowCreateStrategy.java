/*
 * Supplies this device's ifIndex column names for WAN, LAN, WANX and LANX ports to the inherited
 * history-control logic; each name ends in a dot so it serves as a prefix.
 */
package no.dravivio.im.AXXCONNECT.ethernet;

public class HistoryControlRowCreateStrategy extends no.dravivio.im.AXXEDGE.ethernet.HistoryControlRowCreateStrategy {

    public HistoryControlRowCreateStrategy() {
    }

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
