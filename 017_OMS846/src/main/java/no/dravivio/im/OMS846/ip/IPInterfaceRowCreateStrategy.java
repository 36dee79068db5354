/*
 * Reuses the parent's IP interface row creation, pointing its DCC map, mode and channel-mode OID
 * prefixes at this device's attributes.
 */
package no.dravivio.im.OMS846.ip;

public class IPInterfaceRowCreateStrategy extends no.dravivio.im.AXXEDGE.ip.IPInterfaceRowCreateStrategy {

    public IPInterfaceRowCreateStrategy() {
        OID_DCCMAPSLOT = "oms846DcnIpOverDccMapSlot.";
        OID_DCCMAPSDH = "oms846DcnIpOverDccMapSdhPort.";
        OID_DCCMAPDCC = "oms846DcnIpOverDccMapDccChannel.";
        OID_DCCMODE = "oms846DcnIpOverDccMode.";
        OID_CHANNELMODE = "oms846DcnDccChannelModeDccChannelMode.";
    }
}
