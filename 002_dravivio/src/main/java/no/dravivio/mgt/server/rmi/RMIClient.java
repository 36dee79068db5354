package no.dravivio.mgt.server.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A client object the server can reach over RMI to see whether the client is still there.
 */
public interface RMIClient extends Remote {

    /**
     * @return true when the client answers
     */
    boolean ping() throws RemoteException;
}
