package no.dravivio.il.uma;

import java.io.IOException;
import java.net.InetAddress;

import no.dravivio.common.thread.AxxThreadPoolFactory;
import no.dravivio.stubs.ne.UmaResponder;

/**
 * The NE side of UMA for the tests: the stand-in NE's responder on this machine's loopback
 * (127.0.0.1), at the ports the client reads from uma.port and uma.connection.port (free ports
 * when they are not set). Its administrator is admin/admin.
 */
final class UmaTestNE {

    static final String IP = "127.0.0.1";
    static final String ADMIN = "admin";
    static final String PASSWORD = "admin";

    private static UmaResponder ne;

    private UmaTestNE() {
    }

    static synchronized UmaResponder get() throws IOException {
        if (ne == null) {
            if (AxxThreadPoolFactory.get("GlobalThreadPool") == null) {
                AxxThreadPoolFactory.create("GlobalThreadPool", 4);
            }
            ne = new UmaResponder(ADMIN, PASSWORD, 3600);
            int[] ports = ne.start(InetAddress.getByName(IP), port(UmaClient.UMA_PORT), port(UmaClient.UMA_CONN_PORT));
            System.setProperty(UmaClient.UMA_PORT, String.valueOf(ports[0]));
            System.setProperty(UmaClient.UMA_CONN_PORT, String.valueOf(ports[1]));
        }
        return ne;
    }

    /**
     * The port of the setting, 0 (a free one the NE takes) when there is none; set to the NE's
     * port by get(), before UmaClient reads the settings.
     */
    static int port(String setting) {
        return Integer.getInteger(setting, 0);
    }

    /**
     * A client of the user with a started session.
     */
    static UmaClient session(String user, String password) throws IOException {
        get();
        UmaClient client = UmaClient.createClient(IP, user, password);
        client.startSession(true);
        return client;
    }
}
