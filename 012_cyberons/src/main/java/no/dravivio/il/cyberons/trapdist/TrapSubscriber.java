package no.dravivio.il.cyberons.trapdist;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * A trap receiver subscribed to the trap distributor (an RMI callback object).
 */
public interface TrapSubscriber extends Remote
{
    /**
     * @param traps the received traps, com.normevan.snmp.TrapEvent objects in order of arrival
     */
    void onTrap(List traps) throws RemoteException;
}
