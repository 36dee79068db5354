package no.dravivio.il.cyberons.trapdist;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * The trap distributor: receives traps on UDP ports and hands them to the subscribed trap
 * receivers over RMI (bound as "trapdistr" on port SNMP.TrapDistributor.port), so several
 * programs on one host share the trap port.
 */
public interface TrapDistr extends Remote
{
    /**
     * Adds a UDP port traps are received on.
     *
     * @param enable whether to start listening now
     * @return the state of the port
     */
    UdpPortData addInport(int port, boolean enable) throws RemoteException;

    /**
     * @return the id to remove the subscriber with
     */
    String addTrapSubscriber(TrapSubscriber subscriber) throws RemoteException;

    /**
     * Adds a UDP port on this host that every received trap is sent on to.
     *
     * @return the state of the port
     */
    UdpPortData addUdpOutPort(int port) throws RemoteException;

    /**
     * @return the state of every port, input ports first
     */
    List<UdpPortData> getStatus() throws RemoteException;

    /**
     * @return false when no subscriber has the id
     */
    boolean removeTrapSubscriber(String id) throws RemoteException;

    /**
     * Closes the ports and stops distributing.
     */
    void shutdown() throws RemoteException;
}
