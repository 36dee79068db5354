package no.dravivio.common.netw;

/**
 * Keeps track of which of the addresses of a network element with several interfaces answer,
 * and recommends the one to use. Told of pings as a {@link PingReportListener}.
 */
public interface IPAccessHelper extends PingReportListener {

    /**
     * @return the addresses known to answer
     */
    String[] getConnectedIPs();

    /**
     * @param ip an address of the element
     * @param connected whether it answers
     */
    void setConnected(String ip, boolean connected);

    /**
     * @return the address to use, or null if none answers
     */
    String getRecommendedInterface();

    /**
     * Pings all addresses of the element now.
     */
    void forceIpPolling();

    /**
     * Stops the polling.
     */
    void shutdown();
}
