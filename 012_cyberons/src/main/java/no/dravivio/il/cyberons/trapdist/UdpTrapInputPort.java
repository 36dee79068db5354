/*
 * Receives SNMP traps on one UDP port, queues them, and hands them in batches to
 * TrapDistrImpl.onTrap on its own consumer thread. enable registers this object as the session's
 * trap listener and starts that thread. onTrap appends to the queue under its lock and wakes the
 * consumer. run drains the queue and delivers each batch outside the lock. disable unregisters the
 * listener and wakes the consumer so it can stop.
 */
package no.dravivio.il.cyberons.trapdist;

import com.normevan.snmp.GenericAddress;
import com.normevan.snmp.Session;
import com.normevan.snmp.TrapEvent;
import com.normevan.snmp.TrapListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.dravivio.common.Logger;

/**
 * This representation of a TrapInputPort extends UdpTrapPort
 */
public class UdpTrapInputPort extends UdpTrapPort implements TrapListener, Runnable 
{
    /**
     * UdpPortData.getTrapCount reads its count using this same literal, so the two must stay
     * equal.
     */
    public final static String TRAPS_RECEIVED="Traps Received";
    
    private List eventQueue=null;
    /**
     * A thread keeps looping only while it is the current consumer, so a thread replaced by a
     * later enable exits.
     */
    private volatile Thread consumer=null;
    private GenericAddress trapAddress=null;
    private TrapDistrImpl distr=null;
    private static Logger log=Logger.getLogger();
    
    public UdpTrapInputPort(int port,Session session,TrapDistrImpl distr)
    {
	this.port=port;
	this.session=session;
	this.distr=distr;
	started=new Date();
	
	String trapAddressString="0.0.0.0:"+port;
	trapAddress=new GenericAddress(trapAddressString);
    }
    
    public UdpPortData getData() 
    {
        UdpPortData data=new UdpPortData(port,status,enabled);
        data.put("Started",started);
        data.put(TRAPS_RECEIVED,new Long(nTraps));
        data.put("Message",statusMessage);
        return data;
    }
    
    public boolean enable() 
    {
        if (!enabled) {
            // Each enable gets a fresh queue, and a successful one starts its own consumer thread.
            eventQueue=new ArrayList();
            if (session.enableTrapReception(trapAddress,this)) {
                enabled=true;
                
                Thread thread=new Thread(this,"TrapInputPort port:"+port);
                consumer=thread;
                thread.start();
            } else {
		statusMessage="Could not bind port:"+port;
		status=-1;
		log.error(statusMessage);
	    }
        }
        return enabled;
    }
    public void disable() 
    {
        if (enabled) {
            session.disableTrapReception(trapAddress,this);
            enabled=false;
            
	    synchronized (eventQueue) {
		eventQueue.notify();
	    }
        }
    }
    
    // Trap Listener, adds trap events to a queue for processing elsewhere.
    public void onTrap(TrapEvent trap) 
    {
        synchronized(eventQueue) {
            nTraps++;
            eventQueue.add(trap);
            eventQueue.notify();
        }
    }
    
    public void run() 
    {
        List newList=null;
        // Keeps the queue this thread was started with, because a later enable replaces eventQueue
        // with a new list.
        List queue=eventQueue;
        
        while (enabled && Thread.currentThread()==consumer) {
            synchronized(queue) {
                while (queue.isEmpty() && enabled && Thread.currentThread()==consumer) {
		    try {
			queue.wait();
			
		    } catch (InterruptedException ie) {}
                }
                // The batch is copied and cleared under the lock so distr.onTrap runs without
                // blocking onTrap callers. When woken by disable, the batch can be empty.
                newList= new ArrayList(queue);
                queue.clear();
            }
	    
	    try {
                distr.onTrap(newList);
            } catch (Throwable e) {
		e.printStackTrace();
            }
        }
    }
    
    public String toString() {
        return "TrapInputPort port: "+getPort()+" enabled: "+isEnabled();
    }
}
