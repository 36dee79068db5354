package no.dravivio.mgt.server.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ConnectorFactory;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.as.SessionId;
import no.dravivio.common.user.CallbackObject;
import no.dravivio.mgt.server.CommStatusListener;
import no.dravivio.mgt.server.NotificationDropEvent;

/**
 * Client side connector: hands out local proxies for the server services of a remote session.
 * Calls on a proxy go to the server through the session; objects passed along are converted by
 * one converter for the whole session.
 */
public class RMIConnectorFactory extends DefaultBaseService implements ConnectorFactory, CommStatusListener {
    private static final Logger log = Logger.getLogger();

    private RemoteSession session;
    private final CallbackObject callback;
    private ObjectConverter objConv;
    private SessionId sessionId;
    private final Map proxies = new HashMap();

    /**
     * @param session  the session to reach the server services through
     * @param callback the client's callback object
     */
    public RMIConnectorFactory(RemoteSession session, CallbackObject callback) {
        this.session = session;
        this.callback = callback;
    }

    public void init(Properties properties) {
        super.init(properties);
        objConv = new ObjectConverter(this);
        try {
            sessionId = session.getSessionId();
            objConv.setSessionId(sessionId == null ? null : sessionId.getId());
        } catch (RemoteException e) {
            log.warn("Failed reading the session id", e);
        }
    }

    public CallbackObject getCallbackObject() {
        return callback;
    }

    /**
     * Returns a proxy for the server service with the given name, the same one for every call.
     *
     * @return the proxy, or null when the server has no such service
     */
    public synchronized Object lookup(String name) throws RemoteException {
        Object proxy = proxies.get(name);
        if (proxy == null && session != null) {
            Remote remote = session.lookup(name);
            if (remote != null) {
                RemoteServer server = (RemoteServer) remote;
                RemoteObjectWrapper wrapper = new RemoteObjectWrapper(server, server.getInterfaces(), objConv);
                proxy = wrapper.createProxy();
                proxies.put(name, proxy);
            }
        }
        return proxy;
    }

    public synchronized void shutdown() {
        super.shutdown();
        proxies.clear();
        if (objConv != null) {
            objConv.cleanUp();
        }
        session = null;
    }

    public SessionId getId() {
        return sessionId;
    }

    /**
     * The server can no longer be reached: the services are let go.
     */
    public void commFailed(Exception ex) {
        log.error("Lost connection to the server", ex);
        synchronized (this) {
            proxies.clear();
        }
    }

    public void notificationDropped(NotificationDropEvent event) {
        log.warn(event.getNumberDropped() + " notifications dropped");
    }
}
