package no.dravivio.common.as;

import java.rmi.RemoteException;

/**
 * Service that gives the services of the server this client is connected to, by name.
 */
public interface ConnectorFactory extends BaseService {

    /**
     * @param name a service name of the server
     * @return an object implementing the service's interfaces, or null when there is none
     * @throws RemoteException when the server cannot be reached
     */
    public Object lookup(String name) throws RemoteException;
}
