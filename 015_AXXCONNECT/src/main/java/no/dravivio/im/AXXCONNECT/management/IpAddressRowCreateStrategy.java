package no.dravivio.im.AXXCONNECT.management;

/**
 * IPAddressRowCreateStrategy initializes the objectIds for the change of
 * DCCMode, DCCMapSlot, DCCMapSdh and DCCMapDcc for each row in the interface table
 * in the axxconnect mib.
 */

public class IpAddressRowCreateStrategy extends no.dravivio.im.AXXEDGE.management.IpAddressRowCreateStrategy {
    /**
     * Same axxconnect prefixes as the ip package's create strategy, here overwriting the
     * management base class's fields.
     */
    public IpAddressRowCreateStrategy() {
        OID_DCCMAPSLOT = "axxConnectDcnIpOverDccMapSlot.";
        OID_DCCMAPSDH = "axxConnectDcnIpOverDccMapSdhPort.";
        OID_DCCMAPDCC = "axxConnectDcnIpOverDccMapDccChannel.";
        OID_DCCMODE = "axxConnectDcnIpOverDccMode.";
        OID_CHANNELMODE = "axxConnectDcnDccChannelModeDccChannelMode.";
    }

}
