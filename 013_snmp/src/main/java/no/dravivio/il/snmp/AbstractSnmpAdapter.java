package no.dravivio.il.snmp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.Statistics;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.netw.IPAccessHelper;
import no.dravivio.common.netw.PingReport;
import no.dravivio.common.netw.PingReportListener;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.MOID;

/** Common functionality for all SNMP adapters.
 */
public abstract class AbstractSnmpAdapter implements SnmpAdapter {
	/** Constant for unknown quality. */
	public static final int UNKNOWN = -1;

	public static final int PING_INTERVAL = 60000;

	/** Constant for connection state unknown. */
	public static final int CONNECTION_UNKNOWN = -1;
	/** Constant for connection state OK. */
	public static final int CONNECTION_OK = 2;
	/** Constant for connection state LOST. */
	public static final int CONNECTION_LOST = 1;

	private static Logger cat = Logger.getLogger("il.snmp.AbstractSnmpAdapter");

	public boolean hasAddedTrapListener = false;
	public static SnmpTrapReceiver trapReceiver = null;
	private Set<String> ipAliases = new HashSet<String>();
	private boolean isPinging = false;
	protected boolean isConnected = true;

	private long internalTimeOnLastRebootEvent = -1;
	private long sysTimeOnLastRebootEvent = -1;
	private SnmpValueConverter converter;

	private Set<String> vcLoaderSet = new HashSet<String>();

	private SnmpProperties settings = new SnmpProperties(null, null);
	
	private Collection<TrapListener> trapListeners = new ArrayList<TrapListener>();
	private Collection<PingReportListener> pingReportListeners = new ArrayList<PingReportListener>();
	protected IPAccessHelper ipAccessHelper = null;
	public static final long UNCERTAINTY_EXPECTED_SYSTIME = 16 * 1000;
	private long lastUnsuccessfulOp = 0;
	// Default used if HoldOffTime is not configured
	private static long HOLDOFF_TIME = 20*1000;//Dflt 20 sec
	private boolean holdofftimeset = false;
	private boolean enableStatistics = false;
	private Statistics last5mins = new Statistics(1,300);
	private Statistics last20ops = new Statistics(2,20);

	private MOID rootMoid = null;

	/**
	 * Sets the root moid for this adapter.
	 */
	public void setRootMoid(MOID moid) {
		this.rootMoid = moid;
	}
	
	/**
	 * Returns the root moid for this adapter.
	 */
	public MOID getRootMoid() {
		return rootMoid;
	}
	
	protected TrapListener trapListener = new TrapListener() {
		public void trapReceived(TrapEvent e) {
			fireTrapReceived(e);
		}

		public void trapsReceived(List traps) {
			fireTrapsReceived(traps);
		}

		public void connectionMgtChange(ConnectionMgtEvent evt) {
			// The original is kept so that a suppressed event can still be logged after evt is
			// nulled.
			ConnectionMgtEvent orgevt = evt;
			// Types 1 and 2 match CONNECTION_LOST and CONNECTION_OK. Events of any other type are
			// forwarded unchanged.
			switch (evt.getType()) {
				case ConnectionMgtEvent.CONNECTION_LOST:
					// Repeated "lost" events are dropped so listeners see each state change once.
					if (!isConnected) {
						evt = null; // Dump this event
					} else {
						isConnected = false;
					}
					break;
				case ConnectionMgtEvent.CONNECTION_OK:
					// let this event through iff we previously were lost
					if (isConnected) {
						evt = null; // Dump this event
					} else {
						// The event is accepted, update isConnected
						isConnected = true;
					}
					break;
				case ConnectionMgtEvent.DEVICE_REBOOTED:
					// only let the event through if this is our
					// first contact or we have reason to
					// believe that a reboot has occurred
					long prevInternalTime = internalTimeOnLastRebootEvent;
					long prevSysTime = sysTimeOnLastRebootEvent;
					long internalTime = evt.getInternalTime();
					long sysTime = evt.getSysUpTime();

					// The elapsed internal time divided by 10 is what sysUpTime should have
					// advanced since the last accepted reboot event. For example,
					// prevInternal=1,000,000, internal=1,600,000 and prevSys=500,000 give
					// expSys=560,000.
					long expSys = prevSysTime + (internalTime - prevInternalTime)/10;

					// The first event always passes because the baseline is still -1. Later events
					// pass only if sysUpTime is 16,000 or more from the expected value: 560,500 is
					// suppressed, while a restarted agent reporting 3,000 is accepted. Only an
					// accepted event moves the baseline.
					if (prevInternalTime == -1 || Math.abs(expSys - sysTime) >= UNCERTAINTY_EXPECTED_SYSTIME) {
						// this event is considered valid
						internalTimeOnLastRebootEvent = internalTime;
						sysTimeOnLastRebootEvent = sysTime;
					} else {
						// this event is not valid
						evt = null;
					}

					break;
			}

			if (evt != null) {
				cat.debug("Sending event from ip=" + getIp() + " - " + evt);
				fireConnectionMgtChange(evt);
			} else {
				cat.debug("Supressing event " + orgevt);
			}
		}
	};
	private NeStatusHandler neStatus;


	
	public NeStatusHandler getNeStatusHandler() {
		return neStatus;
	}

	/**
	 * @inheritDoc
	 */
	public synchronized void setCommunity(String c) {
		settings.setCommunity(c);
		neStatus.setCommunity(settings.getIp(), settings.getCommunity());
	}

	public AbstractSnmpAdapter(SnmpProperties settings) {
		this.settings = settings;
		// neStatus must exist before setConfig, which registers the configured ip with it.
		neStatus = new NeStatusHandler(this);

		setConfig(settings);

		// trapReceiver is static and shared by every adapter. Only the first adapter constructed
		// creates it, from its own settings. Later adapters reuse it whatever their settings are.
		if (trapReceiver == null) {
			trapReceiver = getTrapReceiver(settings);
		}
	}

	/**
	 * Method to set existing ip aliases. All old aliases are automatically removed.
	 *
	 * @param ipAliases a set of Strings
	 */
	public void setIpAliases(Set<String> ipAliases) {
		Iterator<String> iter = new HashSet<String>(this.ipAliases).iterator(); // remove old ones
		while(iter.hasNext()) {
			String element = iter.next();
			removeIpAlias(element);
		}
		Iterator<String> iter1 = ipAliases.iterator(); // add new ones
		while(iter1.hasNext()) {
			String element = iter1.next();
			addIpAlias(element);
		}
	}

	/**
	 * Method for retreiving ip aliases currently disovered.
	 */
	public Set<String> getIpAliases() {
		// This is the live internal set, not a copy.
		return ipAliases;
	}

	/**
	 * Method to add an IP alias discovered for a NE. I.e register for those traps and so on.
	 */
	public void addIpAlias(String ip) {
		// The main ip is never stored as an alias. Repeated aliases are ignored.
		if(getIp() != null && getIp().equals(ip)) {
			return; // Main IP already registered Don't add again
		}
		if(ipAliases.contains(ip)) {
			return; // Already added - no need to add again
		}
		if (cat.isDebugEnabled()) {
			cat.debug("IP alias added for " + getIp() + " - " + ip);
		}
		ipAliases.add(ip);
		// If traps are not yet enabled, the alias is registered later when setTrapsEnabled(true)
		// runs.
		if (getTrapsEnabled()) {
			String eqId = getMappingType();
			trapReceiver.addTrapListener(ip, eqId, trapListener);
		}
		if (neStatus != null) {
			neStatus.addIp(ip);
		}
			
	}

	/**
	 * Method to remove an ip alias discovered so far.
	 */
	public void removeIpAlias(String ip) {
		ipAliases.remove(ip);
		if (getTrapsEnabled()) {
			trapReceiver.removeTrapListener(ip, trapListener);
		}
		if (neStatus != null) {
			neStatus.removeIp(ip);
		}
	}

	/**
	 * @inheritDoc
	 */
	public Object getAttribute(String oid, Object context) throws SystemException {
		return getAttribute(oid, false, context);
	}

	/**
	 * @inheritDoc
	 */
	public Object getAttribute(String oid, boolean suppressError, Object context) throws SystemException {
		List<String> oids = new ArrayList<String>();
		oids.add(oid);
		Map<String, ? extends Object> map = getAttributes(oids, suppressError, context);
		// Only the first value of the result map is returned. An empty map yields null.
		Object result = null;
		Iterator<? extends Object> iter = map.values().iterator();
		if(iter.hasNext()) {
			result = iter.next();
		}
		return result;
	}

	/**
	 * @inheritDoc
	 */
	public Map<String, ? extends Object> getAttributes(List<String> oids, Object context)
			throws SystemException {
		return getAttributes(oids, false, context);
	}

	/**
	 * @inheritDoc
	 */
	public Object setAttribute(String oid, Object value, Object context) throws AttributeOperationException {
		return setAttribute(oid, value, context, false);
	}

	/**
	 * @inheritDoc
	 */
	public Object setAttribute(String oid, Object value, Object context, boolean supressError) throws AttributeOperationException {
		Object result = null;
		HashMap<String, Object> values = new HashMap<String, Object>();
		values.put(oid, value);
		Map<String, ? extends Object> map = setAttributes(values, context, supressError);
		// A null or empty result from setAttributes yields null.
		if(map != null) {
			Iterator<? extends Object> iter = map.values().iterator();
			if(iter.hasNext()) {
				result = iter.next();
			}
		}
		return result;
	}

	/**
	 * Method for retreiving the ip that should be used to talk to this NE.
	 * An available ip from the status handler is preferred, otherwise the configured ip is used.
	 * If an access helper is set, its recommended interface is always used.
	 */
	public String getCurrentIp() {
		String ip = null;

		if (neStatus != null) {
			ip = neStatus.availableIp();
		}

		if (ip == null) {
			ip = getConfig().getIp();
		}


		// Note! This must always be the last check, because it uses the
		// recommended interface from the access helper *without* checking
		// for a working network between us and the NE.
		if(ipAccessHelper != null) {
			ip = ipAccessHelper.getRecommendedInterface();
		}

		return ip;
	}

	public void setConfig(SnmpProperties snmpConfig) {
		SnmpConfigEntry configEntry = snmpConfig.getSnmpConfigEntry();
		if (configEntry != null) { // if from config
			String adapterType = getType();
			// Mibs configured for this adapter type replace the list in the passed properties
			// before they are merged into settings.
			Collection mibs = configEntry.getMibs(adapterType);
			if (mibs != null) { // Has a value
				snmpConfig.setMibList(mibs);
			}
			settings.setSnmpConfigEntry(configEntry);
		}

		settings.putAll(snmpConfig);

		if (neStatus == null) {
			neStatus = new NeStatusHandler(this);
		}

		String ip = snmpConfig.getIp();
		if (ip != null) {
			neStatus.addIp(ip);
		}
	}

	public SnmpProperties getConfig() {
		// A clone is returned, so changes by callers do not reach the adapter's settings.
		return (SnmpProperties) settings.clone();
	}

	/**
	 * @inheritDoc
	 */
	protected NEPinger createNEPinger(String ip) {
		// A null ip is rejected before any pinger is built.
		if (ip == null) {
			throw new  IllegalArgumentException("createNEPinger ip cannot be null");
		}

		String community = settings.getCommunity();
		int retries = settings.getPingRetries();
		long timeout = settings.getPingTimeout();

		NEPinger pinger = createNEPinger(ip, community, retries, timeout);
		// PING_INTERVAL is 60,000 ms, i.e. one minute.
		pinger.setInterval(PING_INTERVAL); // ping every minute
		return pinger;
	}

	/**
	 * @inheritDoc
	 */
	public void setPingEnabled(boolean setEnabled) {
		if (neStatus != null) {
			neStatus.setPingEnabled(setEnabled);
		}
	}

	/**
	 * @return true if ping is enabled false if not
	 */
	public boolean isPingEnabled() {
		if (neStatus != null) {
			return neStatus.isPinging();
		} else {
			return false;
		}
	}

	/**
	 * @inheritDoc
	 */
	public void setTrapsEnabled(boolean enabled) {
		// Without a trap receiver, this call changes nothing, not even ping state.
		if (trapReceiver != null) {
			String ip = getIp();
			if (enabled) {
				// The flag prevents registering the listener twice for the same ip. Aliases added
				// while traps are off are registered here.
				if (!hasAddedTrapListener) {
					String eqId = getMappingType();

					trapReceiver.addTrapListener(ip, eqId, trapListener);

					// For aliases: the listener is actually only necessary to add once,
					// but the ip aliases must be added
					Collection<String> aliases = getIpAliases();
					Iterator<String> iter = aliases.iterator();
					while (iter.hasNext()) {
						String alias = iter.next();
						trapReceiver.addTrapListener(alias, eqId, trapListener);
					}

					hasAddedTrapListener = true;
					// Pinging is tied to trap delivery: it is on exactly while traps are enabled
					// through this method.
					setPingEnabled(true);
				}
			} else {
				if (hasAddedTrapListener) {
					trapReceiver.removeTrapListener(null, trapListener); // Remove any previously added

					hasAddedTrapListener = false;
					setPingEnabled(false);
				}
			}
		}
	}

	/**
	 * Verifies the trap receiver. Does nothing by default.
	 * @throws Exception 
	 */
	public void verifyTrapReceiver() throws Exception {
		
	}
	
	/**
	 * @inheritDoc
	 */
	public void addTrapListener(TrapListener l) {
		// Emptiness is checked before adding, so only the first listener turns traps on.
		boolean isEmpty = trapListeners.isEmpty();

		synchronized(trapListeners) {
			trapListeners.add(l);
		}
		if (isEmpty) {
			// Somebody is now interested. Activate trapReceiver!
			setTrapsEnabled(true);
		}
	}

	public boolean getTrapsEnabled() {
		return hasAddedTrapListener;
	}


	/**
	 * @inheritDoc
	 */
	public void removeTrapListener(TrapListener l) {
		synchronized(trapListeners) {
			trapListeners.remove(l);
		}
		// Traps, and with them pinging, are turned off when the last listener goes.
		if (trapListeners.isEmpty()) {
			// If there is noone interested don't waste trapreceiver resources
			setTrapsEnabled(false);
		}
	}

	public void addAnonymTrapListener(String ipMask, AnonymTrapListener l) {
		if (cat.isDebugEnabled()) {
			cat.debug("addAnonymTrapListener");
		}

		String mappingType = getMappingType();
		trapReceiver.addAnonymTrapListener(ipMask, mappingType, l);
	}


	public void removeAnonymTrapListener(String ipMask, AnonymTrapListener l) {
		if (cat.isDebugEnabled()) {
			cat.debug("removeAnonymTrapListener");
		}

		trapReceiver.removeAnonymTrapListener(ipMask, l);
	}

	public void shutdown() {

		// Ping report listeners are dropped, so later reports reach only the status handler.
		pingReportListeners.clear();

		// Aliases are copied before removal from the status handler. The main ip stays registered.
		HashSet<String> set = new HashSet<String>(ipAliases);
		Iterator<String> iterator = set.iterator();
		while (iterator.hasNext()) {
			String ip = iterator.next();
			neStatus.removeIp(ip);
		}
	}

	public static void globalShutdown() {
		trapReceiver.shutdown();
		// stop all NestatusHandler ping threads
		NeStatusHandler.dispose();
	}

	/**
	 * @inheritDoc
	 */
	public void handlePingReport(PingReport report) {
		for (PingReportListener element : pingReportListeners) {
			element.handlePingReport(report);
		}
		if (neStatus != null) {
			neStatus.handlePingReport(report);
		}
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public void setStatisticsEnable(boolean enabled) {
		// Both windows are cleared on every call, whether enabling or disabling.
		last20ops.clear();
		last5mins.clear();

		enableStatistics = enabled;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public boolean isStatisticsEnabled() {
		return enableStatistics;
	}

        /**
	 * @inheritDoc
	 */
	public boolean isConnected() {
		if (neStatus != null) {
			// The cached flag is refreshed from the status handler when one exists. Otherwise the
			// value last set by connection events is returned.
			isConnected = neStatus.isConnected();
		}
		return isConnected;
	}

        /**
	 * @inheritDoc
	 */
	@Override
	public String getStatistics() {
		StringBuilder sb = new StringBuilder();
		if (isStatisticsEnabled()) {
			sb.append("5min: " + last5mins.getMean() + " ms.");
			sb.append("(" + last5mins.size() + " ops), ");
			sb.append("20ops: " + last20ops.getMean() + "ms. ");
			sb.append("(" + last20ops.size() + " ops)");

		} else {
			sb.append("(Not enabled)");
		}
		return sb.toString();
	}

	/**
	 * Records the duration of an operation when statistics are enabled.
	 */
	protected void registerOperationTime(long millis) {
		if (enableStatistics) {
			last20ops.add(millis);
			last5mins.add(millis);
		}
	}

	/**
	 * Returns true if an operation should be skipped, i.e. the NE is not connected
	 * while pinging, or the last unsuccessful operation is within the hold-off time.
	 * While the NE is held lost the status handler answers without a request; once the
	 * pinger has seen it again, isConnected() finds it connected.
	 */
	protected boolean skipOperation() {
		if( !isConnected && isPingEnabled() && !isConnected()){
			return true;
		}
		// HOLDOFF_TIME is static, so the value read by any instance applies to all adapters, and
		// the last reader wins. A non-numeric HoldOffTime throws NumberFormatException. Without
		// the setting, the 20 s default stays.
		if (!holdofftimeset){//save 1 cfg lookup per instance
			ConfigManager cmgr = ConfigManager.Default.lookup();
			Object holdofftime =
					cmgr.getContainer("snmpsig", getMappingType(), true).get("HoldOffTime");
			if(holdofftime != null) {
				HOLDOFF_TIME = Long.parseLong((String)holdofftime);
			}
			holdofftimeset = true;
		}
		long current = System.currentTimeMillis();
		// lastUnsuccessfulOp of 0 means no recorded failure, so nothing is skipped. After a
		// failure at t=100,000 with a 20,000 ms hold-off, operations are skipped until t=120,000.
		return ((current - lastUnsuccessfulOp) < HOLDOFF_TIME);
	}

	/**
	 * Clearing to 0 ends any running hold-off immediately.
	 */
	public void resetUnsuccessfulOperationTimer() {
		this.lastUnsuccessfulOp = 0;
	}

	/**
	 * Marks the current time as the time of the last unsuccessful operation.
	 */
	protected void registerNoContact() {
		this.lastUnsuccessfulOp = System.currentTimeMillis();
	}

	public String getCommunity() {
		return settings == null ? null : settings.getCommunity();
	}

	public String getIp() {
		return settings == null ? null : settings.getIp();
	}

	public String getMappingType() {
		return settings == null ? null : settings.getEqId();
	}

	public int getRetries() {
		return settings == null ? 0 : settings.getRetries();
	}

	private SnmpResource.TimeoutSetting globalTimeout = null;

	public synchronized int getTimeout() {
		// A timeout handed over through TIMEOUTS is consumed by this call and cleared. Even an
		// invalid one is used once. A valid one becomes the sticky timeout for later calls and
		// pauses pinging.
		SnmpResource.TimeoutSetting timeout = SnmpResource.TIMEOUTS.get();
		SnmpResource.TIMEOUTS.set(null);
		if (timeout != null) {
			if (timeout.isValid()) {
				this.globalTimeout = timeout;
				neStatus.setPingEnabled(false);
			}
			return timeout.timeoutMillis.intValue();
		}

		if (this.globalTimeout != null) {
			if (this.globalTimeout.isValid()) {
				return this.globalTimeout.timeoutMillis.intValue();
			} else {
				// Once the sticky timeout expires, pinging resumes and the configured timeout
				// applies again.
				neStatus.setPingEnabled(true);
				this.globalTimeout = null;
			}
		}
		return settings == null ? 0 : settings.getTimeout();
	}

	/**
	 * @inheritDoc
	 */
	public String getSerialNumber() {
		String ser = null;

		SnmpProperties props = getConfig();

		SnmpConfigEntry entry = props.getSnmpConfigEntry();
		if (entry != null) {
			IdentificationFunction funct = entry.getIdFunction();
			if (funct != null) {
				// The result is null when there is no config entry or no identification function.
				ser = funct.getIdentificationString(this);
			}
		}
		return ser;
	}
	
	// Convenience overloads of getIndexTable and getSnmpTableIterator that
	// delegate to the full variants with default arguments.

	/** {@inheritDoc} */
	public SnmpTable getIndexTable(String entryOid, SnmpTable prevIdx, Object context) {
		return getIndexTable(entryOid, prevIdx, null, context);
	}

	/** {@inheritDoc} */
	public SnmpTableIterator getSnmpTableIterator(String tableOID, String[] columnOIDs, int start, Object context) {
		// Call the vanilla getSnmpTableIterator implementation
		return getSnmpTableIterator(tableOID, columnOIDs, "", start, context);
	}

	/** {@inheritDoc} */
	public SnmpTableIterator getSnmpTableIterator(String tableOID, String[] columnOIDs, String startIndex, Object context) {
		// Call the next implemented getSnmpTableIterator
		return getSnmpTableIterator(tableOID, columnOIDs, startIndex, 0, context);
	}

	public SnmpTableIterator getSnmpTableIterator(String tableOID, String[] columnOIDs, Object context) {
		// Call the vanilla getSnmpTableIterator implementation
		return getSnmpTableIterator(tableOID, columnOIDs, "", 0, context);
	}

	public abstract SnmpTableIterator getSnmpTableIterator(String tableOID, String[] columnOIDs, String startIndex, int start, Object context);
	
	/**
	 * Returns the oid of the table containing the given column oid.
	 * 
	 * <p>
	 * This default implementation returns null.
	 * </p>
	 * 
	 * @param oid the oid whose containing table should be returned
	 * @return the table oid, or null if not supported
	 */
	public String getTableOidForColumn(final String oid) {
		return null;
	}

	public SnmpTable getTable(String tableOid, String[] columnOids, String fromOid, int rows, Object context) {
		// fromOid is not used by this default.
		return getTable( tableOid, columnOids, rows, context);
	}

	protected abstract NEPinger createNEPinger(String ip, String community,
											   int retries, long timeout);

	protected abstract SnmpTrapReceiver getTrapReceiver(SnmpProperties config);

	protected List<TrapListener> getListeners() {
		// Listeners are copied under the lock so that delivery runs without holding it, and
		// listeners may add or remove themselves during a callback.
		List<TrapListener> l = new ArrayList<TrapListener>();
		synchronized(trapListeners) {
			Iterator<TrapListener> listeners = trapListeners.iterator();
			while (listeners.hasNext()) {
				TrapListener listener = listeners.next();
				l.add(listener);
			}
		}

		return l;
	}

	protected void fireTrapReceived(TrapEvent e) {
		boolean accept = true;

		String trap_community = e.getTrapCommunity();

		// A trap without a community is accepted. Otherwise it must equal this adapter's community
		// exactly.
		if (trap_community != null) {
			accept = trap_community.equals(getCommunity());
		}

		if (accept) {
			List<TrapListener> l = getListeners();
			Iterator<TrapListener> listeners = l.iterator();

			while (listeners.hasNext()) {
				TrapListener listener = listeners.next();
				try {
					listener.trapReceived(e);
				} catch (Throwable t) {
					cat.error("Caught throwable when delivering trap", t);
				}
			}
		}
	}

	protected void fireTrapsReceived(List<TrapEvent> traps) {
		// Filter the non-relevant community strings out
		List<TrapEvent> filtered = new ArrayList<TrapEvent>();
		Iterator<TrapEvent> iter = traps.iterator();
		while(iter.hasNext()) {
			TrapEvent te = iter.next();
			boolean accept = true;

			String trap_community = te.getTrapCommunity();

			if (trap_community != null) {
				accept = trap_community.equals(getCommunity());
			}

			if (accept) {
				filtered.add(te);
			}
		}

		List<TrapListener> l = getListeners();
		Iterator<TrapListener> listeners = l.iterator();

		while (listeners.hasNext()) {
			TrapListener listener = listeners.next();
			try {
				// Every listener is called with the filtered list, even when all traps were
				// filtered out.
				listener.trapsReceived(filtered);
			} catch (Throwable t) {
				cat.error("Caught throwable when delivering traps", t);
			}
		}
	}

	protected void fireConnectionMgtChange(ConnectionMgtEvent evt) {
		if (cat.isDebugEnabled()) {
			cat.debug("Sending conmgt change " + evt);
		}
		List<TrapListener> l = getListeners();
		Iterator<TrapListener> listeners = l.iterator();

		while (listeners.hasNext()) {
			TrapListener listener = listeners.next();
			try {
				listener.connectionMgtChange(evt);
			} catch (Throwable t) {
				cat.error("Caught throwable when delivering event " + evt, t);
			}
		}
	}

	protected SnmpValueConverter getConverter() {
		return converter;
	}

	protected void setConverter(SnmpValueConverter converter) {
		this.converter = converter;
	}

	/**
	 * This method is used by subclasses to make sure the configuration
	 * is loaded for a value converter.
	 * @param eqId the equipment type associated with the converter.
	 * @param vc the value converter
	 */
	protected synchronized void loadValueConverter(String eqId, SnmpValueConverter vc) {
		// The converter configuration is loaded once per eqId per adapter. A different converter
		// passed later for the same eqId is not configured.
		if (!vcLoaderSet.contains(eqId)) {
			vcLoaderSet.add(eqId);

			ConfigManager confmgr = ConfigManager.Default.lookup();
			ConfigTypeManager typemgr = confmgr.getTypeManager("valueconverter");
			SnmpValueConverterContainer svcc = (SnmpValueConverterContainer)
					typemgr.getContainer(eqId, true);
			vc.setConfigContainer(svcc);
		}
	}

	protected Object convertToJava(Object varBinding) {
		String mappingType = getMappingType();
		return getConverter().convertToJava(mappingType, varBinding);
	}

	public void addPingReportListener(PingReportListener pingReportListener){
		pingReportListeners.add(pingReportListener);
	}

	public void setAccessHelper(IPAccessHelper accessHelper) {
		this.ipAccessHelper = accessHelper;
	}

}
