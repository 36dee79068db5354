/*
 * Reuses the parent's IP interface row removal with this device's DCC mode and encapsulation
 * prefixes.
 */
package no.dravivio.im.OMS846.ip;

public class IPInterfaceRowDestroyStrategy extends no.dravivio.im.AXXEDGE.ip.IPInterfaceRowDestroyStrategy {
	public IPInterfaceRowDestroyStrategy() {
		DCC_MODE = "oms846DcnDccChannelModeDccChannelMode.";
		DCC_ENCAPSULATION = "oms846DcnIpOverDccMode.";
	}
}
