package no.dravivio.craftfe;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of a running craft client: another start of the client asks the running one
 * whether it lives, brings it to front or shuts it down.
 */
public interface Focus extends Remote
{
    boolean ping() throws RemoteException;

    void setFocus() throws RemoteException;

    void shutdown() throws RemoteException;
}
