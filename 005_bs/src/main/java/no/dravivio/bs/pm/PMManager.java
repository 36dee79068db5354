/*
 * Central performance-monitoring service. Once licensed, it starts a PMScheduler, keeps the live
 * monitors keyed by MOID and turns each one into scheduled PMTasks. createMonitor, updateMonitor
 * and deleteMonitor read or validate a configuration, replace the map entry and reschedule. Each
 * of them grows the scheduler's thread pool as the total source count rises. Repositories are
 * created lazily, one instance per repository class. execute writes a task's last and next
 * execution times back onto its monitor object, and a type-24 notification cancels all monitors
 * and stops the scheduler.
 */
package no.dravivio.bs.pm;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dravivio.bs.pm.monitor.BWMonitor;
import no.dravivio.bs.pm.monitor.G826Monitor;
import no.dravivio.bs.pm.monitor.G826Repository;
import no.dravivio.bs.pm.monitor.PMSampleRepository;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.lm.LicenseListener;
import no.dravivio.common.lm.LicenseMessage;
import no.dravivio.common.lm.LicenseService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.ShutdownListener;
import no.dravivio.mgt.TableRef;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.filter.TypeFilter;
import no.dravivio.mgt.relation.RelationService;

import org.apache.commons.collections.Closure;

public class PMManager extends DefaultMo implements PMManagerMBean, Closure,
		LicenseListener {

	private static final long serialVersionUID = -4943279276852750901L;

	private static Logger log = Logger.getLogger();

	private static final String LICENSEKEY = "pm_1.0";

	private PMScheduler scheduler = null;

	private static final MOID PM_CONFIG_MOID = new MOID(PMConfig.class
			.getName(), "PerformanceManagement", new RID("DBResource"));

	/**
	 * Maps the integer read from the MonitorType attribute to the Monitor subclass built for it; a
	 * type missing from this map is rejected in createMonitor.
	 */
	private static final Map MONITOR_TYPE_MAP = Collections
			.synchronizedMap(new HashMap());

	static {
		MONITOR_TYPE_MAP.put(G826Monitor.TYPE, G826Monitor.class);
		MONITOR_TYPE_MAP.put(BWMonitor.TYPE, BWMonitor.class);
	}

	private final Map monitorMap = Collections.synchronizedMap(new HashMap());

	/**
	 * Maps a monitor type to a repository class; repositoryMap then keeps one instance per class,
	 * created on first use.
	 */
	private static final Map REPOSITORY_TYPE_MAP;

	static {
		REPOSITORY_TYPE_MAP = Collections.synchronizedMap(new HashMap());
		REPOSITORY_TYPE_MAP.put(G826Monitor.TYPE, G826Repository.class);
		REPOSITORY_TYPE_MAP.put(BWMonitor.TYPE, PMSampleRepository.class);
	}

	private Map repositoryMap = Collections.synchronizedMap(new HashMap());

	private boolean discoveryComplete = true;

	/**
	 * Passed to calcThreadIncrease as the number of sources one worker thread should carry.
	 */
	private int numberOfThreadsForEachSource = 4;

	/**
	 * A value that does not parse as an int, such as null or "four", keeps the default of 4.
	 */
	public PMManager(String numberOfThreadsForEachResource) {
		try {
			numberOfThreadsForEachSource = Integer
					.parseInt(numberOfThreadsForEachResource);
		} catch (Exception e) {
		}
	}

	/**
	 * Without a license, it removes any relations that reference the PM configuration object and
	 * waits for a license message, so the scheduler stays null until handleMsg runs init. Any
	 * exception here is only logged.
	 */
	public void onCreate() {
		super.onCreate();
		try {
			ServiceLocator locator = ServiceLocator.getInstance();

			LicenseService licenseService = (LicenseService) locator.lookup(
					"LicenseManager", false);
			if (licenseService.isLicensed(LICENSEKEY)) {
				createRelation();
				init();
			} else {
				RelationService relService = context.getRelationService();
				Map rels = relService.findReferencingRelations(PM_CONFIG_MOID,
						null, null);
				if (rels.size() > 0) {
					relService.removeRelation(rels);
				}
				licenseService.addLicenseListener(this);
			}
		} catch (Exception e) {
			log.error("Error during initialising of PM Manager", e);
		}
	}

	/**
	 * Each call creates a new scheduler, subscribes to type-24 notifications and registers a
	 * shutdown listener that stops the scheduler.
	 */
	private void init() {
		NotificationHandler nh = context.getNotificationHandler();

		scheduler = new PMScheduler(this);
		nh.addNotificationListener(this, new TypeFilter(24), null);

		resource.addShutdownListener(new ShutdownListener() {
			public void shutdown(ManagedResource managedResource) {
				if (scheduler != null) {
					scheduler.stop();
				}
			}
		});
	}

	public void onDelete() {
		super.onDelete();
		if (scheduler != null) {
			scheduler.stop();
		}
	}

	/**
	 * Links the TMN object, as parent, to the PM configuration object; any failure is ignored.
	 */
	private void createRelation() {
		RelationService relService = context.getRelationService();
		if (relService != null) {
			MOID tmnMOID = new MOID("no.dravivio.im.AXXTMN", "tmn", new RID(
					"DBResource"));
			try {
				relService.createRelation("TMN<->PMManager", "AXXRelation",
						"parent", tmnMOID, "child", PM_CONFIG_MOID);
			} catch (Exception e) {
				// ignore failure to create relation
			}
		}
	}

	/**
	 * Only a message for the pm_1.0 feature with command 0 starts the manager, and true is
	 * returned only in that case.
	 */
	public synchronized boolean handleMsg(LicenseMessage msg) {
		boolean remove = false;
		if (msg.getFeature().equals(LICENSEKEY)) {
			if (msg.getCommand() == 0) {
				createRelation();
				init();
				remove = true;
			}
		}
		return remove;
	}

	/**
	 * Monitors stay in monitorMap; only their tasks are cancelled before the scheduler stops.
	 */
	public synchronized void handleNotification(Notification notification,
			Object handback) {
		Iterator iter = monitorMap.values().iterator();
		while (iter.hasNext()) {
			Monitor monitor = (Monitor) iter.next();
			scheduler.cancel(monitor.getId());
		}
		scheduler.stop();
	}

	/**
	 * The dataset is looked up as a monitor type in REPOSITORY_TYPE_MAP; if no repository is
	 * found, the miss is logged and null is returned.
	 */
	public synchronized AxxIterator get(Integer dataset, String filter)
			throws MBeanException {
		AxxIterator it = null;

		PMRepository rep = getRepository(dataset);
		if (rep != null) {
			it = rep.get(filter);
		} else {
			log.error("No repository found for dataset : " + dataset);
		}
		return it;
	}

	/**
	 * Unites the network elements the repository has stored with those the scheduler has
	 * scheduled, dropping duplicates through a HashSet, so the order is unspecified. Returns null
	 * when the dataset has no repository.
	 */
	public synchronized MOIDList getStoredNetworkElements(Integer dataset)
			throws MBeanException {
		MOIDList neList = null;

		PMRepository rep = getRepository(dataset);

		if (rep != null) {
			Set neSet = new HashSet();

			MOIDList storedNeList = rep.getStoredNetworkElements();
			if (storedNeList != null)
				neSet.addAll(storedNeList);

			MOIDList scheduledNeList = null;

			if (scheduler != null)
				scheduledNeList = scheduler.getScheduledNEs();

			if (scheduledNeList != null)
				neSet.addAll(scheduledNeList);

			neList = new MOIDList();
			Iterator iter = neSet.iterator();
			while (iter.hasNext()) {
				MOID ne = (MOID) iter.next();
				neList.add(ne);
			}
		}
		return neList;
	}

	/**
	 * A suspended monitor, or a failure in Monitor.createTasks, yields null, and then nothing is
	 * scheduled.
	 */
	private void schedule(Monitor monitor) {
		List tasks = createTasks(monitor);
		if (tasks != null) {
			Iterator iter = tasks.iterator();
			while (iter.hasNext()) {
				PMTask task = (PMTask) iter.next();
				if (scheduler != null)
					scheduler.schedule(task);
			}
		}
	}

	/**
	 * Does nothing unless discoveryComplete is set. Validation runs against the monitors already
	 * stored, before this one is added.
	 */
	public synchronized void createMonitor(MOID monitorID)
			throws OperationException {
		if (discoveryComplete) {
			ManagementServer server = context.getManagementServer();
			try {
				Monitor monitor = createMonitor(monitorID, server);

				String errMsg = monitor.validate(monitorMap);
				if (errMsg != null) {
					// This is thrown inside the try, so a rejected monitor also has its
					// configuration row deleted below, just as after a read or construction
					// failure.
					throw new OperationException(errMsg);
				} else {
					monitorMap.put(monitorID, monitor);
					verifySchedulerThreads();
					schedule(monitor);
				}
			} catch (Exception e) {
				// A failure of the row removal itself is swallowed, and the original message is
				// reported.
				try {
					deleteMonitorConfig(monitorID);
				} catch (Exception e1) {

				}
				String msg = e.getMessage();
				throw new AttributesOperationException(monitorID, msg);
			}
		}
	}

	/**
	 * An unknown id does nothing. The monitor leaves the map first; failures in cancel or cleanUp
	 * are logged at debug level only.
	 */
	public synchronized void deleteMonitor(MOID monitorID)
			throws OperationException {
		Monitor monitor = (Monitor) monitorMap.remove(monitorID);
		if (monitor != null) {
			try {
				scheduler.cancel(monitorID);

				monitor.cleanUp();
			} catch (Exception e) {
				log.debug("Failed during cleanup", e);
			}
		}
	}

	/**
	 * Works on a clone, so the running monitor stays unchanged if validation fails; validate still
	 * sees the old monitor in the map under the same id. An id not yet in the map is handled as a
	 * create, which reads the full configuration from the server and ignores atts.
	 */
	public synchronized void updateMonitor(MOID monitorID, AttributeList atts)
			throws OperationException {
		Monitor monitor = (Monitor) monitorMap.get(monitorID);
		if (monitor != null) {
			Monitor clone = (Monitor) monitor.clone();

			setAttributes(clone, atts);
			String errMsg = clone.validate(monitorMap);
			if (errMsg != null) {
				throw new AttributesOperationException(errMsg);
			} else {
				try {
					scheduler.cancel(monitorID);

					monitor.cleanUp();
					monitorMap.remove(monitorID);
					// The clone is stored before verifySchedulerThreads, so the thread count is
					// checked against the clone's sources.
					monitorMap.put(monitorID, clone);
					verifySchedulerThreads();
					schedule(clone);
				} catch (Exception e) {
					String msg = monitor.toString() + " could not be updated";
					throw new AttributesOperationException(this.getId(), msg);
				}
			}
		} else {
			createMonitor(monitorID);
		}
	}

	/**
	 * Returns the shared instance of the type's repository class and creates it through its
	 * no-argument constructor on first use. An unmapped type or a construction failure gives null.
	 */
	private PMRepository getRepository(Integer type) {
		PMRepository rep = null;
		try {
			Class repCls = (Class) REPOSITORY_TYPE_MAP.get(type);
			if (repCls != null) {
				rep = (PMRepository) repositoryMap.get(repCls);
				if (rep == null) {
					rep = (PMRepository) repCls.newInstance();
					repositoryMap.put(repCls, rep);
				}
			} else {
				log.debug("No PM repository found for monitor type : " + type);
			}
		} catch (Exception e) {
			log.error("Could not find PM repository og type:" + type);
		}
		return rep;
	}

	/**
	 * The monitor class comes from the MonitorType enum value, but the repository is chosen by the
	 * constructed monitor's own getType.
	 */
	private Monitor createMonitor(MOID monitorID, ManagementServer server)
			throws Exception {
		Monitor monitor = null;
		AxxEnum enum_value = (AxxEnum) server.getAttribute(monitorID,
				"MonitorType");
		Integer type = new Integer(enum_value.value());

		Class monitorCls = (Class) MONITOR_TYPE_MAP.get(type);
		if (monitorCls != null) {
			Class[] argsClass = { MOID.class };
			Constructor constructor = monitorCls.getConstructor(argsClass);
			Object[] args = { monitorID };
			monitor = (Monitor) constructor.newInstance(args);
			monitor.setRepository(getRepository(monitor.getType()));
			AttributeList atts = getCurrentConfig(monitor.getId(), server);
			setAttributes(monitor, atts);
		} else {
			throw new AttributesOperationException("Monitor Type '" + type
					+ "' is not supported");
		}
		return monitor;
	}

	private AttributeList getCurrentConfig(MOID monitorID,
			ManagementServer server) throws Exception {
		AttributeList atts = new AttributeList();

		MOIDList source = (MOIDList) server
				.getAttribute(monitorID, "Source");
		atts.add("Source", source);

		Object interval = server.getAttribute(monitorID, "Interval");
		atts.add("Interval", interval);

		Boolean suspend = (Boolean) server
				.getAttribute(monitorID, "Suspend");
		atts.add("Suspend", suspend);

		Date expiration = (Date) server.getAttribute(monitorID, "Expiration");
		atts.add("Expiration", expiration);

		return atts;
	}

	/**
	 * Only non-null values are applied; for example, a list whose Suspend value is null keeps the
	 * monitor's current suspend flag.
	 */
	private void setAttributes(Monitor monitor, AttributeList atts) {
		MOIDList sources = (MOIDList) atts.getValue("Source");
		if (sources != null) {
			monitor.setSources(sources);
		}

		Object interval = atts.getValue("Interval");
		if (interval != null) {
			// an interval that is no number (e.g. an emptied one) is none: the monitor's check refuses it
			monitor.setInterval(interval instanceof Integer ? ((Integer) interval).intValue() : 0);
		}

		Boolean suspend = (Boolean) atts.getValue("Suspend");
		if (suspend != null) {
			monitor.setSuspend(suspend.booleanValue());
		}

		Date expiration = (Date) atts.getValue("Expiration");
		if (expiration != null) {
			monitor.setExpiration(expiration);
		}
	}

	/**
	 * Counts sources over every monitor in the map, so it must run after the new or replaced
	 * monitor is stored.
	 */
	private void verifySchedulerThreads() {
		int numOfSources = getNumberSources();
		int curNum = scheduler.getNumberOfThreads();
		int diff = calcThreadIncrease(numOfSources, curNum,
				numberOfThreadsForEachSource);
		if (diff > 0) {
			log.info("Increases the number of worker threads in PM scheduler due to heavy load. #Tasks="
					+ numOfSources
					+ " #Current Threads="
					+ curNum
					+ " #Added Threads=" + diff);
			scheduler.addThreads("PMScheduler", diff);
		}
	}

	/**
	 * Grows the pool only when the sources per current thread exceed the target, and then up to
	 * numSources divided by the target, rounded down. Example with a target of 4: 20 sources on 2
	 * threads gives 20/2=10 > 4, so 20/4=5 threads are wanted and 3 are added; 6 sources give
	 * 6/2=3, which is not above 4, so none are added. A zero argument returns 0 before any
	 * division.
	 */
	public int calcThreadIncrease(int numSources, int numThreads,
			int sourcesPrTread) {
		int incr = 0;

		if (numSources == 0 || numThreads == 0 || sourcesPrTread == 0)
			return incr;

		if (numSources > numThreads) {
			int tmpSourcesPrThread = numSources / numThreads;
			if (tmpSourcesPrThread > sourcesPrTread) {
				int totThreads = numSources / sourcesPrTread;
				incr = totThreads - numThreads;
			}
			if (incr < 0)
				incr = 0;
		}
		return incr;
	}

	private int getNumberSources() {
		int num = 0;
		Iterator it = monitorMap.values().iterator();
		while (it.hasNext()) {
			Monitor monitor = (Monitor) it.next();
			num += monitor.getNumberOfSources();
		}
		return num;
	}

	private List createTasks(Monitor monitor) {
		List taskList = null;

		// Suspended monitors get no tasks, and null is returned. Every task created is given the
		// management server and this manager's scheduler.
		if (!monitor.isSuspend()) {
			try {
				monitor.setup();
				taskList = monitor.createTasks();
				Iterator iter = taskList.iterator();
				while (iter.hasNext()) {
					PMTask task = (PMTask) iter.next();
					task.setManagementServer(context.getManagementServer());
					task.setScheduler(scheduler);
				}
			} catch (Exception e) {
				log.error("Could not create a PM task for "
						+ monitor.toString(), e);
			}
		}
		return taskList;
	}

	/**
	 * Exceptions from the lookup or the row deletion are left to the caller.
	 */
	private void deleteMonitorConfig(MOID monitorID) throws Exception {
		ManagementServer server = context.getManagementServer();

		// Get monitor table
		TableRef ref = (TableRef) server.getAttribute(PM_CONFIG_MOID,
				"Monitors");
		AxxMBTableMBean table = (AxxMBTableMBean) MBeanProxy.createInstance(
				ref.getMoid(), server);

		// Delete monitor from table
		table.deleteRow(monitorID);
	}

    /**
     * Only PMTask objects whose monitor id is still in monitorMap are handled, so callbacks for a
     * deleted monitor write nothing. LastExecution is written only when the task has one.
     * NextExecution is set to the epoch date for a cancelled task and to the task's start time
     * otherwise.
     */
    public void execute(Object o) {
        if (o instanceof PMTask) {
            PMTask task = (PMTask) o;
            ManagementServer server = context.getManagementServer();

            MOID id = task.getId();
            if (monitorMap.containsKey(id)) {
                try {
                    Date lastExec = task.getLastExecution();
                    if (lastExec != null) {
                        Attribute att = new Attribute("LastExecution", lastExec);
                        server.setAttribute(id, att);
                    }
                    if (task.isCanceled()) {
                        Attribute att = new Attribute("NextExecution",
                                new Date(0L));
                        server.setAttribute(id, att);
                    } else {
                        Attribute att = new Attribute("NextExecution", task
                                .getStartTime());
                        server.setAttribute(id, att);
                    }
                } catch (Exception e) {
                    log.error("Could not set next execution time", e);
                }
            }
        }
	}
}
