package no.dravivio.im.AXXCONNECT.ip;

/**
 * IPInterfaceRowCreateStrategy initializes the objectIds for the change of
 * DCCMode, DCCMapSlot, DCCMapSdh and DCCMapDcc for each row in the interface table.
 */

public class IPInterfaceRowCreateStrategy extends no.dravivio.im.AXXEDGE.ip.IPInterfaceRowCreateStrategy {
    /**
     * Overwrites the inherited object id prefixes with the axxconnect DCN names, and the trailing
     * dots are part of each prefix.
     */
    public IPInterfaceRowCreateStrategy() {
        OID_DCCMAPSLOT = "axxConnectDcnIpOverDccMapSlot.";
        OID_DCCMAPSDH = "axxConnectDcnIpOverDccMapSdhPort.";
        OID_DCCMAPDCC = "axxConnectDcnIpOverDccMapDccChannel.";
        OID_DCCMODE = "axxConnectDcnIpOverDccMode.";
        OID_CHANNELMODE = "axxConnectDcnDccChannelModeDccChannelMode.";
    }
}
