/*
 * Reuses the parent's IP address row creation with this device's DCC map, mode and channel-mode
 * OID prefixes.
 */
package no.dravivio.im.OMS846.management;

public class IpAddressRowCreateStrategy
	extends no.dravivio.im.AXXEDGE.management.IpAddressRowCreateStrategy {

	public IpAddressRowCreateStrategy() {

		OID_DCCMAPSLOT = "oms846DcnIpOverDccMapSlot.";
		OID_DCCMAPSDH = "oms846DcnIpOverDccMapSdhPort.";
		OID_DCCMAPDCC = "oms846DcnIpOverDccMapDccChannel.";
		OID_DCCMODE = "oms846DcnIpOverDccMode.";
		OID_CHANNELMODE = "oms846DcnDccChannelModeDccChannelMode.";
	}
}
