/*
 * Receives SNMP traps and fans them out to subscribers keyed by an IP string or by an IP mask.
 * Traps arrive either directly on a UDP port through the session, or through a trap distributor
 * reached over RMI, with a fallback to UDP. onTrap only queues each trap under eventQueueLock; one
 * worker thread, started by subscribeUdp or subscribeRmi, drains the queue in run, converts non-v1
 * PDUs to v1 form, and passes each to processTrap. processTrap first gives an anonymous copy to
 * mask subscribers, raises a reboot event on cold start, then maps the trap once per equipment id
 * for the IP subscribers. The instance is a lazily built singleton, and shutdown stops the worker
 * and closes both transports.
 */
package no.dravivio.il.cyberons;

import com.normevan.snmp.CommunityTarget;
import com.normevan.snmp.GenericAddress;
import com.normevan.snmp.Integer32;
import com.normevan.snmp.IpAddress;
import com.normevan.snmp.OID;
import com.normevan.snmp.PDU;
import com.normevan.snmp.Session;
import com.normevan.snmp.TimeTicks;
import com.normevan.snmp.TrapEvent;
import com.normevan.snmp.TrapListener;
import com.normevan.snmp.TrapPDU;
import com.normevan.snmp.VariableBinding;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.common.thread.AxxThread;
import no.dravivio.il.cyberons.trapdist.TrapDistrClient;
import no.dravivio.il.snmp.AbstractTrapListener;
import no.dravivio.il.snmp.AnonymTrap;
import no.dravivio.il.snmp.AnonymTrapListener;
import no.dravivio.il.snmp.ConnectionMgtEvent;
import no.dravivio.il.snmp.SnmpConstants;
import no.dravivio.il.snmp.SnmpTrapReceiver;
import no.dravivio.im.common.IpMask;

public class TrapReceiver implements SnmpTrapReceiver, TrapListener, Runnable {

	/**
	 * Static and set only by subscribeUdp, so it stays null when the distributor path connects;
	 * shutdown checks for null before closing it.
	 */
	private static Session session = null;

	/**
	 * Created once by getInstance(Properties) while holding the class lock.
	 */
	private static TrapReceiver INSTANCE = null;

	// These maps have key=String IP address, value=Collection of TrapSubscriber
	// objects
	private Map/* <String,Collection<TrapSubscriber>> */subscribers = new HashMap();

	/**
	 * Keyed by IpMask objects; getSubscribers scans these keys with containsAddress rather than
	 * looking them up directly.
	 */
	private Map/* <IpMask,Collection> */anonymSubscribers = new HashMap();

	/**
	 * The keys are byte arrays, which hash by identity, so lookups scan the entries with
	 * Arrays.equals. Reads and writes happen while holding the subscribers lock.
	 */
	private Map/* <byte[],String> */engineIds = new HashMap();

	private static PingDevice pingDevice = PingDevice.getInstance();

	/**
	 * Incremented only when logTrapCount is on, and published to Env as "eventcount" after each
	 * trap.
	 */
	private int eventReceived = 0;

	private static TrapMapper trapMapper = new TrapMapper();

	/**
	 * The producer list that run swaps with a spare list, so onTrap always appends to whichever
	 * list is current under eventQueueLock.
	 */
	private List eventQueue = new ArrayList();

	private Object eventQueueLock = new Object();

	/**
	 * Written by shutdown under eventQueueLock and polled by the run loop.
	 */
	private boolean isFinished = false;

	private static Logger log = Logger.getLogger("il.cyberons.TrapReceiver");

	boolean logTrapCount = false;

	private static int DEFAULT_TRAP_PORT = 162;

	/**
	 * Set when UDP reception cannot be enabled; verify turns it into a BindException.
	 */
	private String trapErrMsg = null;

	/**
	 * When enableAgentOID is true, processTrap takes the target IP from the last binding whose OID
	 * equals this one.
	 */
	private OID agentOID = null;

	private boolean enableAgentOID = false;

	TrapDistrClient trapDistr = null;

	/**
	 * Holds the configured port in UDP mode or the distributor's ports in RMI mode; it stays null
	 * if neither path completes.
	 */
	private Set udpPorts = null;

    
	/**
	 * Resolve trap port
	 */
	private int resolveTrapPort(Properties props) {
		// Starts from the default 162 and is overridden by SNMP.trapPort when that property is
		// present.
		String trapPort = "" + DEFAULT_TRAP_PORT;
		// read trap port from properties
		if (props != null && props.getProperty("SNMP.trapPort") != null) {
			trapPort = props.getProperty("SNMP.trapPort");
		}

		// parse trap port to an integer
		int trapPortValue = -1;
		try {
			// A value that does not parse, such as "abc", leaves -1, which subscribeUdp treats the
			// same as a disabled port.
			trapPortValue = Integer.parseInt(trapPort);
		} catch (Exception ex) {
			log.error("Specified trapport not an integer : '" + trapPort + "'");
		}
		return trapPortValue;
	}

	/**
	 * Setup UDP connections and globals
	 * 
	 * @param props
	 */
	private void subscribeUdp(java.util.Properties props) {
		session = SessionFactory.getSession();

		// read trap count option from property
		String logTr = Env.getInstance().getString("user.trapcount");

		// Counting is turned on only when user.trapcount equals "true", ignoring case. The initial
		// count of 0 is published so the value exists before the first trap.
		if (logTr != null) {
			logTrapCount = logTr.equalsIgnoreCase("true");
			if (logTrapCount) {
				Env.getInstance().set("eventcount", new Integer(eventReceived));
			}
		}


		int trapPortValue = resolveTrapPort(props);

		// Any value of 0 or less, including -1 from a parse failure, skips binding but still loads
		// the agent OID and starts the worker thread.
		if (trapPortValue <= 0) {
			log.info("Trap receiving disabled by configuration");
		} else {
			String trapAddressString = "0.0.0.0:" + trapPortValue;
			GenericAddress trapAddress = new GenericAddress(trapAddressString);

			// A failure only records the message; construction continues, and callers detect it
			// through verify.
			if (!session.enableTrapReception(trapAddress, this)) {
				trapErrMsg = "Could not enable trap receiving on port " + trapPortValue;
				log.error(trapErrMsg);
			} else {
				log.info("Listening for trap on port:" + trapPortValue);
			}
		}


		// load agent OID part
		String agentOIDstr = props.getProperty("SNMP.AgentOID");
		// The agent OID is read only on this UDP path, so in distributor mode enableAgentOID stays
		// false.
		if (agentOIDstr != null) {
			agentOID = new OID(agentOIDstr);

			String enableAgentOIDstr = props.getProperty("SNMP.enableAgentOID", "false");
			// Any text other than "true", ignoring case, yields false.
			enableAgentOID = new Boolean(enableAgentOIDstr).booleanValue();
		}
		// Records the configured port even when reception was disabled, for example -1.
		udpPorts = new HashSet(1);
		udpPorts.add(new Integer(trapPortValue));
		// The worker must run for queued traps to be dispatched; subscribeRmi starts one only
		// after a successful connect.
		Thread thread = new AxxThread(this, "TrapReceiver");
		thread.start();

	}

	/**
	 * Try to subscribe to trap distributor using RMI
	 * 
	 * @param props
	 */
	private boolean subscribeRmi(java.util.Properties props) {
		boolean retvalue = false;

		// A new client is created on every call, and launchTrapDistr calls this method repeatedly.
		trapDistr = new TrapDistrClient();

		// resolve trapdistributor port
		int trap_distr_port = -1;
		String trapDistrPort = props.getProperty("SNMP.TrapDistributor.port");

		if (trapDistrPort != null) {
			try {
				trap_distr_port = Integer.parseInt(trapDistrPort);
			} catch (NumberFormatException nfe) {
				log.error("Configuration problem. SNMP.TrapDistributor.port is not an integer : '"
						+ trapDistrPort + "'");
			}
		}

		// Falls back to 12990 when the property is absent or not an integer.
		if (trap_distr_port == -1) {
			trap_distr_port = 12990;
		}

		// Gives for example "//localhost:12990/trapdistr". The connect result is assigned to
		// retvalue inside the following condition, so the method returns false unless the
		// connection succeeded.
		String url = new String("//localhost:" + trap_distr_port + "/" + "trapdistr");

		// try to connect with rmi
		if (retvalue = trapDistr.connect(url)) {
			// rmi connect ok, continue with subscription
			trapDistr.subscribe(this);
			// Replaces any previous port set with the ports the distributor reports.
			udpPorts = trapDistr.getUdpPorts();

			log.info("Connected to TrapDistributor on port " + trap_distr_port);
			Thread thread = new AxxThread(this, "TrapReceiver");
			thread.start();

		}

		return retvalue;

	}

	/**
	 * If it fails to connect to trap distributor we might need to launch it
	 * 
	 * @param props
	 */
	private boolean launchTrapDistr(java.util.Properties props) {
		String launcher = props.getProperty("SNMP.TrapDistributor.launch");
		// Launching is attempted only when a file named after the launcher plus ".lax" exists.
		File laxFile = new File(launcher + ".lax");

		// check if file exists, if not do not try to launch
		if (laxFile.exists()) {
			try {
				// launch
				Runtime.getRuntime().exec(launcher);

				// try to subscribe a few times
				boolean connected = false;
				int i = 0;
				// After starting the process, it makes up to 20 connection attempts one second
				// apart, so it gives up after roughly 20 seconds.
				while (!connected & i < 20) {
					connected = subscribeRmi(props);

					if (!connected) {
						i++;
						try {
							Thread.sleep(1000);
						} catch (Exception e) {
							// ignore
						}
					}
				}
				return connected;
			} catch (IOException e) {
				log.error("Could not launch trap TrapDistributor");
				return false;
			}

		} else {
			return false;
		}

	}

	/**
	 * Create listener on port
	 * 
	 * @param useTrapDistr
	 * @param props
	 */
	private TrapReceiver(boolean useTrapDistr, java.util.Properties props) {

		// Tries the distributor first, then the configured launcher, and uses plain UDP only if
		// both fail.
		if (useTrapDistr) {

			if (!subscribeRmi(props)) {
				String tLauncher = props.getProperty("SNMP.TrapDistributor.launch");
				boolean success = false;
				if (tLauncher != null) {
					// TrapDistributor is not found, we provide a launcher
					// name, try to launche
					success = launchTrapDistr(props);
				}

				if (!success) {
					// Fall back, if we were not able to connect with RMI
					log.warn("Was not able to connect to TrapDistributor, fallback to UDP");
					subscribeUdp(props);
				}
			}

		} else {
			subscribeUdp(props);
		}
	}

	/**
	 * Create default UDP listener
	 * 
	 * @param props
	 */
	private TrapReceiver(java.util.Properties props) {
		subscribeUdp(props);
	}

	/**
	 * Get the udp ports this trap receiver listens on.
	 */
	public Set getUdpPorts() {
		return udpPorts;
	}

	/**
	 * Passes no properties, so it relies on an instance already built by getInstance(Properties).
	 */
	public static TrapReceiver getInstance() {
		return getInstance(null);
	}


	/**
	 * The properties are used only on the first call and later calls ignore them. SNMP.TrapDistr
	 * must equal "true" exactly, since the comparison is case-sensitive.
	 */
	public static synchronized TrapReceiver getInstance(Properties props) {
		if (INSTANCE == null) {
			String trapDist = props.getProperty("SNMP.TrapDistr", "false");

			if (trapDist.equals("true")) {
				INSTANCE = new TrapReceiver(true, props);
			} else {
				INSTANCE = new TrapReceiver(props);
			}

		}
		return INSTANCE;
	}

	public void shutdown() {
		// Setting the flag and notifying under the queue lock wakes a worker blocked in wait so
		// run can exit its loop.
		synchronized (eventQueueLock) {
			isFinished = true;
			eventQueueLock.notify();

		}
        pingDevice.shutdown();
		if (session != null) {
			session.close();
		}
		if (trapDistr != null) {
			trapDistr.unsubscribe();
		}
	}

	/**
	 * Duplicates are allowed, so a listener added twice for one IP receives each trap twice. The
	 * lock order is the map first, then the per-IP list.
	 */
	public void addTrapListener(String ip, String eqId, no.dravivio.il.snmp.TrapListener l) {
		synchronized (subscribers) {
			if (log.isDebugEnabled()) {
				log.debug("addTrapListener ip:" + ip);
			}
			Collection/* <TrapSubscriber> */list = (Collection) subscribers.get(ip);
			TrapSubscriber ts = new TrapSubscriber(eqId, l);
			if (list == null) {
				list = new ArrayList();
				subscribers.put(ip, list);

			}
			synchronized (list) {
				list.add(ts);
			}
		}
	}

	/**
	 * Also maps the engine ID to the IP so that transformV3TraptoV1Trap can resolve the agent
	 * address. The array itself is the key, so registering an equal-content array again adds a
	 * second entry.
	 */
	public void addTrapListener(String ip, byte[] engineID, String eqId, no.dravivio.il.snmp.TrapListener l) {
		synchronized (subscribers) {
			if (log.isDebugEnabled()) {
				log.debug("addTrapListener ip:" + ip);
			}
			Collection/* <TrapSubscriber> */list = (Collection) subscribers.get(ip);
			TrapSubscriber ts = new TrapSubscriber(eqId, l);
			if (list == null) {
				list = new ArrayList();
				subscribers.put(ip, list);

			}
			synchronized (list) {
				list.add(ts);
			}

			if (engineID != null && engineID.length > 0) {
				engineIds.put(engineID, ip);
			}
		}

	}

	/**
	 * Unsubsribe from trap listener
	 * 
	 * @param ip
	 * @param l
	 */
	public void removeTrapListener(String ip, no.dravivio.il.snmp.TrapListener l) {
		removeTrapListener(ip, l, subscribers);
	}

	public void addAnonymTrapListener(String ipMask, String eqId, AnonymTrapListener l) {
		if (log.isDebugEnabled()) {
			log.debug("addAnonymTrapListener ip:" + ipMask);
		}
		// The IpMask built from the string becomes the map key used by getSubscribers and by
		// removal.
		IpMask mask = new IpMask(ipMask);
		TrapSubscriber ts = new TrapSubscriber(eqId, l);
		synchronized (anonymSubscribers) {
			Collection/* <TrapSubscriber> */list = (Collection) anonymSubscribers.get(mask);
			if (list == null) {
				list = new ArrayList();
				anonymSubscribers.put(mask, list);
			}
			synchronized (list) {
				list.add(ts);
			}
		}
	}

	public void removeAnonymTrapListener(String ipMask, AnonymTrapListener l) {
		if (log.isDebugEnabled()) {
			log.debug("removeTrapListener ip:" + ipMask);
		}
		IpMask mask = new IpMask(ipMask);
		removeTrapListener(mask, l, anonymSubscribers);
	}

	/**
	 * Unsubsribe from trap listener
	 * 
	 * @param addr
	 * @param listener
	 * @param subscribers
	 */
	private void removeTrapListener(Object addr, Object listener, Map subscribers) {

		// This branch casts every key to String, so it applies to the IP-keyed map.
		if (addr == null) {
			synchronized (subscribers) {
				for (Iterator iter = subscribers.keySet().iterator(); iter.hasNext();) {
					String ipAddr = (String) iter.next();
					Collection value = (Collection) subscribers.get(ipAddr);
					synchronized (value) {
						for (Iterator subs = value.iterator(); subs.hasNext();) {
							TrapSubscriber sub = (TrapSubscriber) subs.next();
							if (sub.getListener() == listener) {
								subs.remove();

							}
						}
					}

					if (value.isEmpty()) {
						iter.remove();

						// The loop stops at the first engine ID mapped to this IP, so only one
						// entry is removed per emptied IP.
						if (ipAddr != null && engineIds.containsValue(ipAddr)) {
							byte[] engId = null;
							for (Iterator engineIter = engineIds.keySet().iterator(); engineIter.hasNext();) {
								engId = (byte[]) engineIter.next();
								if (((String) engineIds.get(engId)).equals(ipAddr)) {
									break;

								}
							}
							if (engineIds.get(engId) != null) {
								engineIds.remove(engId);
							}
						}
					}
				}
			}
		} else {
			// The list is fetched without the map lock and edited under its own lock; the map lock
			// is taken afterwards for the removal.
			Collection/* <TrapSubscriber> */list = (Collection) subscribers.get(addr);

			if (list != null) {
				synchronized (list) {
					for (Iterator iter = list.iterator(); iter.hasNext();) {
						TrapSubscriber sub = (TrapSubscriber) iter.next();
						if (sub.getListener() == listener) {
							iter.remove();
						}
					}
				}
				synchronized (subscribers) {
					// The identity check ensures the map entry is removed only if it is still this
					// list, since another thread may have replaced it.
					if (list.isEmpty() && subscribers.get(addr) == list) {
						subscribers.remove(addr);

						if (engineIds.containsValue(addr)) {
							byte[] engId = null;
							for (Iterator iter = engineIds.keySet().iterator(); iter.hasNext();) {
								engId = (byte[]) iter.next();
								if (((String) engineIds.get(engId)).equals(addr)) {
									break;
								}
							}
							if (engineIds.get(engId) != null) {
								engineIds.remove(engId);

							}

						}
					}
				}
			}
		}

	}

	/**
	 * Returns a copy holding the exact-key subscribers plus those of every IpMask key containing
	 * the IP, so callers can iterate without the locks. Callers hold the map's lock because
	 * entrySet is iterated here.
	 */
	private List/* <TrapSubscriber> */getSubscribers(String ip, Map map) {
		List subscriberList = new ArrayList();
		Collection/* <TrapSubscriber> */ts = (Collection) map.get(ip);
		if (ts != null) {
			synchronized (ts) {
				subscriberList.addAll(ts);
			}
		}

		// check masks too
		for (Iterator entries = map.entrySet().iterator(); entries.hasNext();) {
			Map.Entry entry = (Map.Entry) entries.next();
			Object key = entry.getKey();
			Object value = entry.getValue();

			// The IP-keyed map has no IpMask keys, so for that map only the exact match
			// contributes.
			if (key instanceof IpMask) {
				IpMask keyMask = (IpMask) key;
				if (keyMask.containsAddress(ip)) {
					synchronized (value) {
						subscriberList.addAll((Collection) value);
					}
				}
			}
		}
		return subscriberList;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * no.dravivio.il.snmp.SnmpTrapReceiver#connectionStateChanged(no.dravivio
	 * .il.snmp.ConnectionMgtEvent)
	 */
	public void connectionStateChanged(ConnectionMgtEvent event) {
		// tell potential receivers
		if (event != null) {
			// Delivers the event only to listeners that implement the SNMP TrapListener interface;
			// anonymous listeners are skipped.
			String ip = event.getIp();
			synchronized (subscribers) {
				Collection/* <TrapSubscriber> */subs = getSubscribers(ip, subscribers);
				if (subs != null) {
					for (Iterator iter = subs.iterator(); iter.hasNext();) {
						TrapSubscriber sub = (TrapSubscriber) iter.next();
						AbstractTrapListener listener = sub.getListener();
						if (listener instanceof no.dravivio.il.snmp.TrapListener) {
							((no.dravivio.il.snmp.TrapListener) listener).connectionMgtChange(event);
						}
					}
				}
			}
            
		}
	}

	public void onTrap(TrapEvent trap) {
		if (log.isDebugEnabled()) {
			log.debug("Trap received");
		}

		// Called on the receiving side's thread; it only enqueues and notifies, leaving mapping
		// and delivery to the worker.
		try {
			synchronized (eventQueueLock) {
				if (logTrapCount) {

					eventReceived++;
					Env.getInstance().set("eventcount", new Integer(eventReceived));
				}
				eventQueue.add(trap);
				eventQueueLock.notify();
			}
		} catch (Throwable ex) {
			log.error("onTrap", ex);
		}

	}

	/**
	 * Process a received trap.
	 * 
	 * @param trap
	 */
	private void processTrap(String community, TrapPDU trap) {

		// receiving ip
		String ipAddr = null;

		// determine IP address that should be used to distribute trap
		// if enable AgentOID we try to locate the value in the trap's VB list
		// otherwise
		// we use the sender address of the trap
		if (enableAgentOID) {
			VariableBinding[] vbs = trap.getVariableBindingList();
			if (vbs != null) {
				// we use the last found start from back of trap
				for (int i = vbs.length - 1; ipAddr == null && i >= 0; i--) {
					OID oid = vbs[i].getOid();
					if (oid.equals(agentOID)) {
						ipAddr = vbs[i].getVariable().toString();
					}
				}
			}

		}

		// fall back on using the traps agent address
		if (ipAddr == null) {
			ipAddr = trap.getAgentAddress().toString();
		}

		if (log.isDebugEnabled()) {
            // just for debug info
			String peerAddr = trap.getPeerAddress().toString();
			log.debug("Trap received from ip '" + ipAddr + "', peer='" + peerAddr + "'");
		}

		// Anonymous subscribers get the trap before the cold-start check, whether or not any IP
		// subscriber exists.
		processAnonymTrap(ipAddr, trap);

		// based on generic trap we will see if it is a reboot trap
		int genType = trap.getGenericTrapType().getValue();
		if (genType == SnmpConstants.COLD_START) { // cold starts

			// A result of -1 means no uptime was obtained, and then no reboot event is raised.
			long sysUpTime = PingDevice.getSysUpTime(session, ipAddr);

			if (sysUpTime != -1) {

				ConnectionMgtEvent event = new ConnectionMgtEvent(ipAddr, ConnectionMgtEvent.DEVICE_REBOOTED);
				event.setSysUpTime(sysUpTime);
				event.setInternalTime(System.currentTimeMillis());

				connectionStateChanged(event);

				if (log.isDebugEnabled()) {
					log.debug("Received cold start trap from " + ipAddr);
				}
			}

		}

		Collection/* <TrapSubscriber> */ts;
		synchronized (subscribers) {
			// The list is fetched under the map lock and copied below under its own lock, so
			// listeners run without holding either lock.
			ts = (Collection) subscribers.get(ipAddr);
		}


		if (ts == null) {
			return;
		}

		// Used as a set of distinct equipment ids, so mapTrap runs once per id. Subscribers with
		// ids "a", "a" and "b" cause two mapping calls.
		Map/* <eqId,eqId> */eqListMap = new HashMap();
		List subscriberList = new ArrayList();
		synchronized (ts) {
			for (Iterator iter = ts.iterator(); iter.hasNext();) {
				TrapSubscriber sub = (TrapSubscriber) iter.next();
				eqListMap.put(sub.eqId, sub.eqId);
				subscriberList.add(sub);
			}
		}

		HashMap trapMap = new HashMap();

		// create one trap pdu mapped to each eqId
		for (Iterator iter = eqListMap.keySet().iterator(); iter.hasNext();) {
			String eqId = (String) iter.next();
			no.dravivio.il.snmp.TrapEvent trapEvent = trapMapper.mapTrap(eqId, trap);
			// When mapTrap returns null, no entry is stored, and subscribers with that id then
			// receive null from trapMap.get.
			if (trapEvent != null) {
				trapEvent.setTrapCommunity(community);
				trapMap.put(eqId, trapEvent);
			}
		}

		// dispatch transformed traps
		for (Iterator listIter = subscriberList.iterator(); listIter.hasNext();) {
			TrapSubscriber sub = (TrapSubscriber) listIter.next();
			no.dravivio.il.snmp.TrapEvent trapEvent = (no.dravivio.il.snmp.TrapEvent) trapMap.get(sub.eqId);
			// The cast assumes every listener in the IP-keyed map implements the SNMP TrapListener
			// interface.
			no.dravivio.il.snmp.TrapListener l = (no.dravivio.il.snmp.TrapListener) sub.listener;
			l.trapReceived(trapEvent);
		}
	}

	private void sendAnonymTraps(List subscriberList, AnonymTrap t) {
		for (Iterator iter = subscriberList.iterator(); iter.hasNext();) {
			TrapSubscriber element = (TrapSubscriber) iter.next();
			AnonymTrapListener listener = (AnonymTrapListener) element.listener;
			listener.trapReceived(t);
		}
	}

	private void processAnonymTrap(String ipAddr, TrapPDU trap) {
		AnonymTrap t = new AnonymTrap();
		t.setIp(ipAddr);
		t.setNativeTrap(trap);
		// The community is copied only when the responding target is a CommunityTarget with a
		// non-null community.
		if (trap.getRespondingTarget() instanceof CommunityTarget) {
			CommunityTarget cTarget = (CommunityTarget) trap.getRespondingTarget();
			if (cTarget.getCommunity() != null) {
                t.setCommunity(cTarget.getCommunity().toString());
            }
		}
		List subscriberList;
		synchronized (anonymSubscribers) {
			subscriberList = getSubscribers(ipAddr, anonymSubscribers);
		}
		sendAnonymTraps(subscriberList, t);
	}

	/**
	 * Immutable pairing of an equipment id with its listener; both subscriber maps store lists of
	 * these.
	 */
	static class TrapSubscriber {
		private final String eqId;

		private final AbstractTrapListener listener;

		public TrapSubscriber(String id, AbstractTrapListener trapListener) {
			eqId = id;
			listener = trapListener;
		}

		public String getEqId() {
			return eqId;
		}

		public AbstractTrapListener getListener() {
			return listener;
		}
	}

	/**
	 * Dispatch received traps until shut down
	 */
	public void run() {
		// Two lists alternate roles: one collects new traps while the other is processed outside
		// the lock.
		List oldEventQueue = null;
		List newEventQueue = new ArrayList(1000);

		// dispatch traps until application is finished
		while (!isFinished) {

			try {
				// Aquire queue containing all events to be processed
				// If there are no events, wait for incoming events
				synchronized (eventQueueLock) {
					// This uses if rather than while, so a wake with an empty queue just swaps in
					// an empty list and loops again.
					if (eventQueue.size() == 0 && !isFinished) {
						eventQueueLock.wait();
					}

					oldEventQueue = eventQueue;

					// After the swap, onTrap appends to the spare list while the taken list is
					// processed without the lock.
					eventQueue = newEventQueue;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// process traps in incomming queue
			if (!isFinished) {

				for (Iterator iter = oldEventQueue.iterator(); iter.hasNext();) {
					try {
						TrapEvent trap_event = (TrapEvent) iter.next();
						Object event = trap_event.getPDU();

						if (event instanceof TrapPDU) {
							processTrap(trap_event.getCommunity(), (TrapPDU) event);
						} else if (event instanceof PDU) {

							// try to transform V3 trap to V1 Trap and process it
							TrapPDU pdu = transformV3TraptoV1Trap((PDU) event);

							processTrap(trap_event.getCommunity(), pdu);
						} else {
							if (log.isDebugEnabled()) {
								log.debug("Unknown event:" + event.getClass().getName());
							}
						}
					} catch (Throwable e) {
						// Catching Throwable per trap keeps one failing trap from stopping the
						// worker or the rest of the batch.
						log.error("Caught exeption", e);
					}
				}
			}
			newEventQueue = oldEventQueue;
			// The processed list is cleared and kept as the next spare; the first spare starts
			// with capacity 1000.
			newEventQueue.clear();

		}
	}

	/**
	 * @param tPDU
	 * @return a new TrapPDU
	 */
	private TrapPDU transformV3TraptoV1Trap(PDU tPDU) {

		// Expects binding 0 to hold the sysUpTime TimeTicks and binding 1 the snmpTrapOID value,
		// as in the SNMPv2 trap layout.
		TrapPDU trapPDU = new TrapPDU();
		trapPDU.setTimestamp((TimeTicks) tPDU.getVariableBinding(0).getVariable());

		OID snmpTrapOID = (OID) tPDU.getVariableBinding(1).getVariable();
		// Treats the trap as generic when its OID text contains the snmpTraps prefix.
		boolean genericTrapType = snmpTrapOID.toString().indexOf("1.3.6.1.6.3.1.1.5") >= 0;

		// if generic trap
		if (genericTrapType) {
			int index = 2;
			OID enterprise = null;
			// Searches from binding 2 onward for the snmpTrapEnterprise.0 binding and stops at the
			// first one found.
			while (enterprise == null && index < tPDU.length()) {
				if (tPDU.getVariableBinding(index).getOid().toString().equalsIgnoreCase(
						"1.3.6.1.6.3.1.1.4.3.0"))
					enterprise = (OID) tPDU.getVariableBinding(index).getVariable();
				index++;
			}

			if (enterprise != null)
				trapPDU.setEnterprise(enterprise);
			else
				trapPDU.setEnterprise(new OID("1.3.6.1.6.3.1.1.5"));

			// The generic type is the last sub-identifier minus one, so ...1.1.5.1 gives 0 and
			// ...1.1.5.3 gives 2.
			trapPDU.setGenericTrapType(new Integer32(snmpTrapOID.getAt(snmpTrapOID.length() - 1) - 1));
			trapPDU.setSpecificTrapType(new Integer32(0));

		}// if enterprise trap
		else {
			OID enterprise = (OID) snmpTrapOID.clone();

			// For a.b.c.0.7 it drops two sub-identifiers, giving enterprise a.b.c; for a.b.c.7 it
			// drops one, giving a.b. The specific type is 7 in both cases.
			if (snmpTrapOID.getAt(snmpTrapOID.length() - 2) == 0)
				enterprise.trim(2);
			else
				enterprise.trim(1);
			trapPDU.setEnterprise(enterprise);

			// enterprise specific generic trap type
			trapPDU.setGenericTrapType(new Integer32(6));
			trapPDU.setSpecificTrapType(new Integer32(snmpTrapOID.getAt(snmpTrapOID.length() - 1)));
		}

		String nodeAddr = tPDU.getPeerAddress().toString();
		byte[] engineID = tPDU.getContextEngineID();
		String engineAddr = null;
		synchronized (subscribers) {
			for (Iterator iter = engineIds.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				if (Arrays.equals((byte[]) entry.getKey(), engineID)) {
					engineAddr = (String) entry.getValue();
					break;
				}
			}
		}
		if (engineAddr != null) {
			nodeAddr = engineAddr;
		} else {
			nodeAddr = nodeAddr.substring(0, nodeAddr.indexOf(":"));
		}

		trapPDU.setAgentAddress(new IpAddress(nodeAddr));

		// Removing index 0 twice drops both sysUpTime and snmpTrapOID from the source PDU itself,
		// and the remaining bindings become the v1 list.
		tPDU.removeVariableBinding(0);
		tPDU.removeVariableBinding(0);
		trapPDU.setVariableBindingList(tPDU.getVariableBindingList());

		return trapPDU;

	}

	public void verify() throws Exception {
		// Reports a failed UDP bind to callers after construction, since the constructor itself
		// does not throw.
		if(trapErrMsg != null) {
			throw new BindException(trapErrMsg); 
		}
	}

}
