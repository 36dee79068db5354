package no.dravivio.il.snmp;

import no.dravivio.common.netw.PingDevice;
import no.dravivio.common.netw.PingHandler;
import no.dravivio.common.netw.PingReport;

/**
 * Ping handler of the SNMP adapters: runs the NEPingers (which hand their reports to it) and
 * hands each report back to the pinger that made it, which passes it on to its adapter.
 */
public class SnmpPingHandler extends PingHandler {

    public synchronized void addDevice(PingDevice device) {
        if (device instanceof NEPinger) {
            ((NEPinger) device).setPingHandler(this);
        }
        super.addDevice(device);
    }

    protected void handleReport(PingReport report) {
        if (report instanceof SnmpPingReport) {
            NEPinger pinger = ((SnmpPingReport) report).getPinger();
            if (pinger != null) {
                pinger.handlePingReport(report);
            }
        }
    }
}
