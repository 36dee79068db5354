package no.dravivio.mgt.server.rmi;

import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Properties;

import no.dravivio.common.as.ApplicationRunner;

/**
 * Ports and socket factories that remote objects of sessions are exported with, and the
 * registry a client connected to.
 * <p>
 * The profile property "RMI.port" fixes the port objects are exported on (0, the default, lets
 * the system choose one). Sockets are the plain default ones.
 */
public class RMIPortConfig {
    private static RMIPortConfig instance;

    private String registryConnectionString;

    private RMIPortConfig() {
    }

    public static synchronized RMIPortConfig getInstance() {
        if (instance == null) {
            instance = new RMIPortConfig();
        }
        return instance;
    }

    /**
     * @return the port remote objects are exported on
     */
    public int getServerPort() {
        int port = 0;
        Properties profile = ApplicationRunner.getCurrentProfile();
        if (profile != null) {
            try {
                port = Integer.parseInt(profile.getProperty("RMI.port", "0"));
            } catch (NumberFormatException e) {
                port = 0;
            }
        }
        return port;
    }

    /**
     * @param sessionId the session the object belongs to, or null
     * @return the client socket factory, null for the default sockets
     */
    public RMIClientSocketFactory getClientSocketFactory(String sessionId) {
        return null;
    }

    /**
     * @param sessionId the session the object belongs to, or null
     * @return the server socket factory, null for the default sockets
     */
    public RMIServerSocketFactory getServerSocketFactory(String sessionId) {
        return null;
    }

    /**
     * @param hostPort the "host:port" of the registry the client logged in through
     */
    public void setRMIRegistryConnectionString(String hostPort) {
        this.registryConnectionString = hostPort;
    }

    public String getRMIRegistryConnectionString() {
        return registryConnectionString;
    }
}
