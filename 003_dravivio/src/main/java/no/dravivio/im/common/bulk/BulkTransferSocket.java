/*
 * Listens on a TCP port and, when run, accepts connections in an endless loop, handing each
 * accepted socket to BulkTransferJobFactory.newResponse; an IOException from accept or from the
 * handoff is logged and the loop carries on.
 */
package no.dravivio.im.common.bulk;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import no.dravivio.common.Logger;

public class BulkTransferSocket implements Runnable {

    private int port = 0;
    private ServerSocket server_socket = null;
    private static Logger logger = Logger.getLogger();

    /**
     * The server socket is bound here, so a port that is in use fails in the constructor with
     * IOException rather than later in run.
     */
    public BulkTransferSocket(int port) throws IOException {
        this.port = port;
        server_socket = new ServerSocket(port);
    }

    public void run() {
        logger.debug("run port:" + port);
        Socket socket = null;
        while (true) {
            try {
                socket = server_socket.accept();
                logger.debug("Received accept:" + socket.getInetAddress());
                BulkTransferJobFactory.newResponse(socket);
            }
            catch (IOException e) {
            	logger.error("run",e);
            }
        }
    }

    public int getPort() {
        return port;
    }
}
