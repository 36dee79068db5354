package no.dravivio.mgt.server.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import no.dravivio.common.as.SessionId;

/**
 * A logged-in client's session on the server. Server services are reached through it by name.
 */
public interface RemoteSession extends Remote {

    /**
     * Looks up a server service for this session.
     *
     * @param name the service name, e.g. "ManagementServer"
     * @return a remote server object standing for the service, or null if there is no such service
     */
    Remote lookup(String name) throws RemoteException;

    SessionId getSessionId() throws RemoteException;

    void endSession() throws RemoteException;

    boolean acquireLicense(String feature) throws RemoteException;

    void releaseLicense(String feature) throws RemoteException;
}
