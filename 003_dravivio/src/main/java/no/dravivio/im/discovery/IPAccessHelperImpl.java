package no.dravivio.im.discovery;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.netw.IPAccessHelper;
import no.dravivio.common.netw.PingReport;
import no.dravivio.mgt.NetworkElementResource;

/**
 * The access helper of an NE with several IP interfaces (made by SnmpResource.startup through
 * reflection): keeps, for the main address and the aliases of the NE, whether each answers, from
 * the ping reports and from what the adapter tells it, and recommends the address to use: the main
 * address if it answers, else the first alias that does.
 * <p>
 * It never locks the NE out: when no address is known to answer, the main address is recommended
 * (the adapter then finds out itself), and {@link #forceIpPolling()} marks every address as worth
 * trying again (the next ping reports correct that).
 */
public class IPAccessHelperImpl implements IPAccessHelper {

    private static final Logger log = Logger.getLogger();

    private final NetworkElementResource resource;
    private final Map<String, Boolean> state = new LinkedHashMap<String, Boolean>();
    private boolean shutdown;

    public IPAccessHelperImpl(NetworkElementResource resource) {
        this.resource = resource;
        refreshAddresses();
    }

    /**
     * Takes in addresses of the NE not known yet (main first); they count as answering.
     */
    private synchronized void refreshAddresses() {
        String main = resource.getMainIp();
        if (main != null && !state.containsKey(main)) {
            // the main address goes first
            Map<String, Boolean> copy = new LinkedHashMap<String, Boolean>(state);
            state.clear();
            state.put(main, Boolean.TRUE);
            state.putAll(copy);
        }
        Set aliases = resource.getIpAliases();
        if (aliases != null) {
            for (Iterator it = aliases.iterator(); it.hasNext();) {
                Object a = it.next();
                if (a != null && !state.containsKey(a.toString())) {
                    state.put(a.toString(), Boolean.TRUE);
                }
            }
        }
    }

    public synchronized String[] getConnectedIPs() {
        refreshAddresses();
        List<String> l = new ArrayList<String>();
        for (Map.Entry<String, Boolean> e : state.entrySet()) {
            if (e.getValue().booleanValue()) {
                l.add(e.getKey());
            }
        }
        return l.toArray(new String[l.size()]);
    }

    public synchronized void setConnected(String ip, boolean connected) {
        if (ip == null || shutdown) {
            return;
        }
        Boolean old = state.put(ip, Boolean.valueOf(connected));
        if (old != null && old.booleanValue() != connected && log.isDebugEnabled()) {
            log.debug(ip + (connected ? " answers" : " does not answer"));
        }
    }

    public synchronized String getRecommendedInterface() {
        String[] connected = getConnectedIPs();
        if (connected.length > 0) {
            return connected[0];
        }
        return resource.getMainIp();
    }

    public synchronized void forceIpPolling() {
        refreshAddresses();
        for (Map.Entry<String, Boolean> e : state.entrySet()) {
            e.setValue(Boolean.TRUE);
        }
    }

    public void handlePingReport(PingReport report) {
        if (report != null) {
            setConnected(report.getIp(), report.isConnected());
        }
    }

    public synchronized void shutdown() {
        shutdown = true;
        state.clear();
    }
}
