package no.dravivio.mgt.server.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote side of an object handed across a session: invokes methods of the object it stands for.
 */
public interface RemoteServer extends Remote {

    /**
     * Invokes a method of the object.
     *
     * @param method  the method name
     * @param args    the arguments, or null
     * @param sig     the parameter types of the method
     * @param sessionId the id of the session the call is made in, or null for the session the
     *                  object was handed out in
     * @return the result, converted for the way back
     * @throws Exception whatever the method threw
     */
    Object invoke(String method, Object[] args, Class[] sig, String sessionId) throws Exception;

    /**
     * @return the interfaces the object is used through
     */
    Class[] getInterfaces() throws RemoteException;
}
