package no.dravivio.im.AXXCONNECT.ip;

/**
 * IPInterfaceRowDestroyStrategy is a strategy for alter the dcn interface table 
 * of the axxconnect mib.
 */

public class IPInterfaceRowDestroyStrategy extends no.dravivio.im.AXXEDGE.ip.IPInterfaceRowDestroyStrategy {
    /**
     * Sets the inherited prefixes to axxconnect names. DCC_ENCAPSULATION gets the IP over DCC mode
     * object.
     */
    public IPInterfaceRowDestroyStrategy() {
        DCC_MODE = "axxConnectDcnDccChannelModeDccChannelMode.";
        DCC_ENCAPSULATION = "axxConnectDcnIpOverDccMode.";
    }
}
