package no.dravivio.mgt.server.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * An implementation of RMIClient which does nothing
 */
public class RMIClientImpl implements RMIClient {
	
	public RMIClientImpl() throws RemoteException {
		// Exported on construction; ping always answers true, so it only checks reachability.
		UnicastRemoteObject.exportObject(this);
	}
	
	/*implements RMIClient.ping()*/
	public boolean ping() throws RemoteException {
		return true;
	}	
}
