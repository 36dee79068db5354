package no.dravivio.common.rpc;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.Vector;

import no.dravivio.common.Logger;

import org.apache.xmlrpc.WebServer;
import org.apache.xmlrpc.XmlRpcHandler;

/**
 * An XML-RPC server on this machine's loopback address, on the first free port of a range. It
 * serves {@link AxxRpcHandler}s by name, and answers "ping" (without handler name) with true, so
 * callers can tell it is alive.
 */
public class XMLRPCServer {

    private static final Logger log = Logger.getLogger();

    private WebServer server;
    private int port = -1;

    /**
     * Starts the server on the first port of the range that is free.
     *
     * @param fromPort first port tried
     * @param toPort last port tried
     */
    public XMLRPCServer(int fromPort, int toPort) {
        InetAddress loopback;
        try {
            loopback = InetAddress.getByName("127.0.0.1");
        } catch (UnknownHostException e) {
            throw new IllegalStateException("No loopback address");
        }
        for (int p = fromPort; p <= toPort && null == server; p++) {
            try {
                new ServerSocket(p, 1, loopback).close();
            } catch (IOException e) {
                log.debug("Port " + p + " not free: " + e.getMessage());
                continue;
            }
            WebServer ws = new WebServer(p, loopback);
            try {
                ws.start();
                server = ws;
                port = p;
            } catch (RuntimeException e) {
                log.debug("Port " + p + " not free: " + e.getMessage());
            }
        }
        if (null == server) {
            log.error("No free port for the XML-RPC server in " + fromPort + "-" + toPort);
            return;
        }
        server.addHandler("$default", new XmlRpcHandler() {
            public Object execute(String method, Vector params) throws Exception {
                if ("ping".equals(method)) {
                    return Boolean.TRUE;
                }
                throw new AxxRpcException(30, "Unknown method \"" + method + "\"");
            }
        });
        log.info("XML-RPC server listening on 127.0.0.1:" + port);
    }

    /**
     * Serves a handler under a name.
     *
     * @param name the handler name
     * @param handler the handler
     */
    public void addHandler(final String name, final AxxRpcHandler handler) {
        if (null == server) {
            return;
        }
        server.addHandler(name, new XmlRpcHandler() {
            public Object execute(String method, Vector params) throws Exception {
                String m = method.startsWith(name + ".") ? method.substring(name.length() + 1) : method;
                return handler.call(m, params);
            }
        });
    }

    /**
     * @return the port served, -1 if none
     */
    public int getPort() {
        return port;
    }

    public boolean isRunning() {
        return null != server;
    }

    public synchronized void shutdown() {
        if (null != server) {
            server.shutdown();
            server = null;
        }
    }
}
