package no.dravivio.il.snmp;

import no.dravivio.common.netw.PingReport;

/**
 * Ping report of an NEPinger; it knows the pinger so the handler can hand the report back.
 */
public class SnmpPingReport extends PingReport {

    private static final long serialVersionUID = 1L;

    private transient NEPinger pinger;

    public SnmpPingReport(Object reqId, NEPinger pinger, String ip) {
        super(reqId, ip);
        this.pinger = pinger;
    }

    public NEPinger getPinger() {
        return pinger;
    }
}
