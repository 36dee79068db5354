package no.dravivio.mgt.server.rmi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.DefaultBaseService;

/**
 * Directory of the sockets opened for callbacks to clients, per session, so they can be closed
 * when a session ends.
 */
public class CallbackSocketDirectory extends DefaultBaseService {
    private static final Logger log = Logger.getLogger();
    private static final int DEFAULT_REGISTRY_PORT = 13170;

    private final Map sessions = new HashMap();

    /**
     * Records a callback socket of a session.
     */
    public void register(String sessionId, Socket socket) {
        synchronized (sessions) {
            List list = (List) sessions.get(sessionId);
            if (list == null) {
                list = new ArrayList();
                sessions.put(sessionId, list);
            }
            list.add(socket);
        }
    }

    /**
     * Closes and forgets the callback sockets of a session.
     */
    public void cleanSession(String sessionId) {
        List list;
        synchronized (sessions) {
            list = (List) sessions.remove(sessionId);
        }
        if (list != null) {
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                close((Socket) iter.next());
            }
        }
    }

    /**
     * Forgets the sockets that are closed already, and sessions left without sockets.
     */
    public void cleanDirectory() {
        synchronized (sessions) {
            Iterator iter = sessions.values().iterator();
            while (iter.hasNext()) {
                List list = (List) iter.next();
                Iterator socks = list.iterator();
                while (socks.hasNext()) {
                    if (((Socket) socks.next()).isClosed()) {
                        socks.remove();
                    }
                }
                if (list.isEmpty()) {
                    iter.remove();
                }
            }
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            log.debug("Failed closing callback socket", e);
        }
    }

    /**
     * Tells whether a server's RMI registry answers on this machine, at the port of the profile
     * property "RMIRegistry.port" (13170 by default).
     */
    public static boolean sniffServerAtLocalhost() {
        int port = DEFAULT_REGISTRY_PORT;
        Properties profile = ApplicationRunner.getCurrentProfile();
        if (profile != null) {
            try {
                port = Integer.parseInt(profile.getProperty("RMIRegistry.port", "" + DEFAULT_REGISTRY_PORT));
            } catch (NumberFormatException e) {
                port = DEFAULT_REGISTRY_PORT;
            }
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            close(socket);
        }
    }
}
