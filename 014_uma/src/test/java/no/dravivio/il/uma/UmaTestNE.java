package no.dravivio.il.uma;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;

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
    private static int nextPort = 17400;

    private UmaTestNE() {
    }

    static synchronized UmaResponder get() throws IOException {
        if (ne == null) {
            if (AxxThreadPoolFactory.get("GlobalThreadPool") == null) {
                AxxThreadPoolFactory.create("GlobalThreadPool", 4);
            }
            port(UmaClient.UMA_PORT);
            port(UmaClient.UMA_CONN_PORT);
            ne = new UmaResponder(ADMIN, PASSWORD, 3600);
            ne.start(InetAddress.getByName(IP), port(UmaClient.UMA_PORT), port(UmaClient.UMA_CONN_PORT));
        }
        return ne;
    }

    /**
     * The port of the setting; a free one is set first when there is none (before UmaClient
     * reads the settings). It is taken below the system's ephemeral range, so that no socket
     * the system hands out meanwhile takes it before the test binds it.
     */
    static int port(String setting) throws IOException {
        while (System.getProperty(setting) == null) {
            try (ServerSocket probe = new ServerSocket(nextPort++)) {
                System.setProperty(setting, String.valueOf(probe.getLocalPort()));
            } catch (BindException inUse) {
                // the next one
            }
        }
        return Integer.parseInt(System.getProperty(setting));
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
