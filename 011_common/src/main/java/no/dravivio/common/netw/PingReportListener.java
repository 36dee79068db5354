package no.dravivio.common.netw;

/**
 * Receives the outcome of pings.
 */
public interface PingReportListener {

    /**
     * @param report the outcome of one ping
     */
    void handlePingReport(PingReport report);
}
