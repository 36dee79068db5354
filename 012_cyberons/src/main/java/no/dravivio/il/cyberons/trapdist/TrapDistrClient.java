package no.dravivio.il.cyberons.trapdist;

import com.normevan.snmp.TrapEvent;
import com.normevan.snmp.TrapListener;

import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import no.dravivio.common.Logger;

/**
 * The side of a trap receiver that subscribes to the trap distributor over RMI and gets its
 * traps there instead of from a UDP port of its own.
 */
public class TrapDistrClient
{
    private static Logger log = Logger.getLogger();

    private TrapDistr distr = null;
    private Subscriber subscriber = null;
    private String id = null;

    public TrapDistrClient()
    {
    }

    /**
     * @param url the distributor, e.g. "//localhost:12990/trapdistr"
     * @return true when the distributor was found
     */
    public boolean connect(String url)
    {
        try {
            distr = (TrapDistr) Naming.lookup(url);
            return true;
        } catch (Exception e) {
            log.debug("No TrapDistributor at " + url + ": " + e.getMessage());
            distr = null;
            return false;
        }
    }

    /**
     * Has the distributor pass every trap it receives to the listener.
     */
    public void subscribe(TrapListener listener)
    {
        try {
            subscriber = new Subscriber(listener);
            TrapSubscriber stub = (TrapSubscriber) UnicastRemoteObject.exportObject(subscriber, 0);
            id = distr.addTrapSubscriber(stub);
        } catch (RemoteException e) {
            log.error("Could not subscribe to the TrapDistributor", e);
        }
    }

    /**
     * @return the enabled UDP ports (Integer) the distributor receives traps on
     */
    public Set getUdpPorts()
    {
        Set ports = new HashSet();
        try {
            List status = distr.getStatus();
            for (Iterator iter = status.iterator(); iter.hasNext();) {
                UdpPortData data = (UdpPortData) iter.next();
                if (data.containsKey(UdpTrapInputPort.TRAPS_RECEIVED) && data.isEnabled()) {
                    ports.add(new Integer(data.getPort()));
                }
            }
        } catch (RemoteException e) {
            log.error("Could not read the TrapDistributor's ports", e);
        }
        return ports;
    }

    public void unsubscribe()
    {
        try {
            if (id != null) {
                distr.removeTrapSubscriber(id);
            }
        } catch (RemoteException e) {
            log.warn("Could not unsubscribe from the TrapDistributor: " + e.getMessage());
        }
        try {
            if (subscriber != null) {
                UnicastRemoteObject.unexportObject(subscriber, true);
            }
        } catch (NoSuchObjectException e) {
            // not exported
        }
        id = null;
        subscriber = null;
    }

    /**
     * The callback object the distributor calls.
     */
    private static class Subscriber implements TrapSubscriber
    {
        private final TrapListener listener;

        Subscriber(TrapListener listener)
        {
            this.listener = listener;
        }

        public void onTrap(List traps)
        {
            for (Iterator iter = traps.iterator(); iter.hasNext();) {
                listener.onTrap((TrapEvent) iter.next());
            }
        }
    }
}
