package no.dravivio.il.cyberons.trapdist;

import com.normevan.snmp.Session;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.ServiceStarter;
import no.dravivio.il.cyberons.SessionFactory;

/**
 * The trap distributor service ("TrapDistributor"). At startup it listens for traps on
 * SNMP.trapPort (default 162) and binds itself in an RMI registry on SNMP.TrapDistributor.port
 * (default 12990) as "trapdistr", where the TrapReceiver of each program subscribes.
 */
public class TrapDistrImpl extends DefaultBaseService implements TrapDistr
{
    private static Logger log = Logger.getLogger();

    private static final int DEFAULT_TRAP_PORT = 162;
    private static final int DEFAULT_RMI_PORT = 12990;
    private static final String RMI_NAME = "trapdistr";
    private static final String STOPPER = "ServicesStopper";

    private final List<UdpTrapInputPort> inPorts = new ArrayList<UdpTrapInputPort>();
    private final List<UdpTrapOutputPort> outPorts = new ArrayList<UdpTrapOutputPort>();
    private final Map<String, TrapSubscriber> subscribers = new LinkedHashMap<String, TrapSubscriber>();
    private int nextId = 1;
    private Session session;
    private Registry registry;

    public synchronized void startup()
    {
        Properties props = getProperties();
        session = SessionFactory.getSession();
        int rmiPort = intProperty(props, "SNMP.TrapDistributor.port", DEFAULT_RMI_PORT);
        try {
            TrapDistr stub = (TrapDistr) UnicastRemoteObject.exportObject(this, 0);
            try {
                registry = LocateRegistry.createRegistry(rmiPort);
            } catch (RemoteException e) {
                registry = LocateRegistry.getRegistry(rmiPort); // one is running already
            }
            registry.rebind(RMI_NAME, stub);
            log.info("TrapDistributor bound as " + RMI_NAME + " on RMI port " + rmiPort);
        } catch (RemoteException e) {
            log.error("TrapDistributor could not bind on RMI port " + rmiPort, e);
        }
        addInport(intProperty(props, "SNMP.trapPort", DEFAULT_TRAP_PORT), true);
        super.startup();
    }

    private static int intProperty(Properties props, String key, int defaultValue)
    {
        String value = props == null ? null : props.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            log.error(key + " is not an integer: '" + value + "'");
            return defaultValue;
        }
    }

    public synchronized UdpPortData addInport(int port, boolean enable)
    {
        for (UdpTrapInputPort p : inPorts) {
            if (p.getPort() == port) {
                if (enable) {
                    p.enable();
                }
                return p.getData();
            }
        }
        UdpTrapInputPort p = new UdpTrapInputPort(port, session, this);
        inPorts.add(p);
        if (enable) {
            p.enable();
        }
        return p.getData();
    }

    public synchronized UdpPortData addUdpOutPort(int port)
    {
        UdpTrapOutputPort p = new UdpTrapOutputPort(port);
        p.enable();
        outPorts.add(p);
        return p.getData();
    }

    public synchronized String addTrapSubscriber(TrapSubscriber subscriber)
    {
        String id = String.valueOf(nextId++);
        subscribers.put(id, subscriber);
        log.info("Trap subscriber " + id + " added");
        return id;
    }

    public synchronized boolean removeTrapSubscriber(String id)
    {
        return subscribers.remove(id) != null;
    }

    public synchronized List<UdpPortData> getStatus()
    {
        List<UdpPortData> status = new ArrayList<UdpPortData>();
        for (UdpTrapInputPort p : inPorts) {
            status.add(p.getData());
        }
        for (UdpTrapOutputPort p : outPorts) {
            status.add(p.getData());
        }
        return status;
    }

    /**
     * Hands traps received on an input port to every subscriber and output port. A subscriber
     * that cannot be reached is removed.
     *
     * @param traps com.normevan.snmp.TrapEvent objects
     */
    public void onTrap(List traps)
    {
        Map<String, TrapSubscriber> copy;
        List<UdpTrapOutputPort> outs;
        synchronized (this) {
            copy = new LinkedHashMap<String, TrapSubscriber>(subscribers);
            outs = new ArrayList<UdpTrapOutputPort>(outPorts);
        }
        for (Iterator<Map.Entry<String, TrapSubscriber>> iter = copy.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, TrapSubscriber> e = iter.next();
            try {
                e.getValue().onTrap(traps);
            } catch (RemoteException ex) {
                log.warn("Trap subscriber " + e.getKey() + " is gone: " + ex.getMessage());
                removeTrapSubscriber(e.getKey());
            }
        }
        for (UdpTrapOutputPort p : outs) {
            p.send(traps);
        }
    }

    /**
     * Stops the distributor. Called on the running distributor (TrapDistr.shutdown, e.g. from the
     * tray icon), it then stops the application's services and ends the program, on a thread of
     * its own; not when the application's own stop (its "ServicesStopper" thread) calls it.
     */
    public synchronized void shutdown()
    {
        boolean ending = isReady() && !STOPPER.equals(Thread.currentThread().getName());
        for (UdpTrapInputPort p : inPorts) {
            p.disable();
        }
        for (UdpTrapOutputPort p : outPorts) {
            p.disable();
        }
        subscribers.clear();
        try {
            if (registry != null) {
                registry.unbind(RMI_NAME);
            }
        } catch (Exception e) {
            log.debug("TrapDistributor was not bound", e);
        }
        try {
            UnicastRemoteObject.unexportObject(this, true);
        } catch (NoSuchObjectException e) {
            // not exported
        }
        super.shutdown();
        final ServiceStarter starter = (ServiceStarter) ServiceLocator.getInstance().lookup("ServiceStarter", false);
        if (ending && starter != null) {
            new Thread(STOPPER) {
                public void run() {
                    starter.shutdown();
                    System.exit(0);
                }
            }.start();
        }
    }
}
