package no.dravivio.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Network helpers.
 */
public class NetworkUtil {

    /**
     * Finds the address of the local interface that traffic to a remote host leaves from. A UDP
     * socket is connected to the host, which picks the route without sending anything.
     *
     * @param remoteHost address or name of the remote host
     * @param port a port of the remote host
     * @return the local address, e.g. "127.0.0.1" for a host on this machine, or null if there is
     *         no route to the host
     */
    public static String getLocalAddress(String remoteHost, int port) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.connect(InetAddress.getByName(remoteHost), port);
            InetAddress local = socket.getLocalAddress();
            return null == local || local.isAnyLocalAddress() ? null : local.getHostAddress();
        } catch (IOException | UncheckedIOException e) {
            // no route: connect reports it unchecked
            return null;
        } finally {
            if (null != socket) {
                socket.close();
            }
        }
    }
}
