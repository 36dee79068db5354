/*
 * Keeps named audit logs in a static map and stores accepted records as binary resources in an XML
 * datasource named after each log. The first getInstance call does static setup: init finds the
 * audit configuration container and subscribes to its updates, and loadFunctions takes its
 * function map, overlays the settings saved in DATASTORE and writes the map back. NeMap tracks the
 * MOID of each resource's eqroot object, so log can attach it to a record. log filters by
 * function, fills in that MOID and a sequence number, then stores the record.
 */
package no.dravivio.mgt.audit;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.common.config.ConfigUpdateEvent;
import no.dravivio.common.config.ConfigUpdateListener;
import no.dravivio.common.db.Datasource;
import no.dravivio.common.db.IXmlPersistency;
import no.dravivio.common.db.InitializeException;
import no.dravivio.common.db.PrioritizedCollection;
import no.dravivio.common.db.Storage;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.OCNotification;
import no.dravivio.mgt.notification.ODNotification;
import no.dravivio.mgt.notification.SequenceNumberGenerator;

import org.xml.sax.SAXException;
import org.xmldb.api.base.XMLDBException;

/**
 * AuditLog contains log entries logged using the function log.
 */
public class AuditLog {
    /**
     * Default name used in XmlDb
     */
    public final static String DEFAULT_NAME = "auditlog";

    // Collection of logs. Key is name
    private static HashMap instances = new HashMap();

    /**
     * False when no audit type manager was found at setup; such a log accepts every record and
     * stores nothing.
     */
    private boolean enabled = true;

    private static AuditLog defInstance = null;

    /**
     * Stays null when the log is disabled or the datasource lookup failed; log then only writes
     * records to the logger and reports false.
     */
    private Datasource ds = null;
    private String name = null;
    private static Logger log = Logger.getLogger();

    /**
     * Shared by every AuditLog; while it is null, getInstance retries setup.
     */
    private static Map functions = null;
    private static NeMap neMap = null;
    private static ConfigManager confmgr;
    private static ConfigTypeManager manager;
    /**
     * Relative path, resolved against the process working directory.
     */
    private static final String DATASTORE = "../datastore/AXXTMN.audit.xml";
    private static AuditFunctionContainer container;

    /**
     * Reloads the functions whenever the audit container reports a change, which also rereads and
     * rewrites DATASTORE.
     */
    private static ConfigUpdateListener updateListener = new ConfigUpdateListener() {
	public void configUpdated(ConfigUpdateEvent evt) {
	    loadFunctions();

	}
    };

    private AuditLog(String name, boolean enabled) {
	this.enabled = enabled;
	this.name = name;
	if (enabled) {
	    // Lookup failures are logged and leave ds null rather than failing construction.
	    try {
		IXmlPersistency pers = Storage.getInstance();
		ds = pers.getDatasource(name);

	    } catch (InitializeException e) {
		log.error("Caught exeption", e);
	    } catch (XMLDBException e1) {
		log.error("Caught exeption", e1);
	    }
	}
    }

    /**
     * Get the name/id of this auditlog
     * 
     * @return Name/id
     */
    public String getName() {
	return name;
    }

    /**
     * Get the default auditlog
     * 
     * @return AuditLog
     */
    public static AuditLog getInstance() {
	if (defInstance == null) {
	    defInstance = getInstance(DEFAULT_NAME);
	}
	return defInstance;
    }

    /**
     * Get a named auditlog. A new AuditLog will be created if no AuditLog with
     * the given name is found.
     * 
     * @param name
     *            Name of AuditLog
     * @return New or existing AuditLog
     */
    public static AuditLog getInstance(String name) {
	AuditLog auditlog = null;
	boolean enabled = true;
	// If init finds no audit type manager, functions stays null and this log is created disabled;
	// once setup succeeds, later logs are created enabled.
	if (functions == null) {
	    enabled = init();
	    if (enabled) {
		loadFunctions();
	    }
	}
	// NeMap is built and started on the first call, whether or not setup succeeded.
	if (neMap == null) {
	    neMap = new NeMap();
	    neMap.startup();
	}
	// Lookup and insertion share one lock, so callers asking for the same name get the same
	// AuditLog.
	synchronized (instances) {
	    auditlog = (AuditLog) instances.get(name);
	    if (auditlog == null) {
		auditlog = new AuditLog(name, enabled);
		instances.put(name, auditlog);
	    }
	}
	return auditlog;
    }

    private static boolean init() {
	boolean enabled = false;

	// Setup configulation of which function to log
	ServiceLocator sl = ServiceLocator.getInstance();
	// Setup uses the "audit" type manager and its "AXXTMN" container; without that manager no
	// listener is registered and false is returned.
	confmgr = (ConfigManager) sl.lookup("ConfigManager", true);
	manager = confmgr.getTypeManager("audit");
	if (manager != null) {
	    container = (AuditFunctionContainer) manager.getContainer(
		    "AXXTMN", true);
	    container.addConfigUpdateListener(updateListener);
	    enabled = true;
	}
	return enabled;
    }

    /**
     * Functions come from the container; saved entries then overwrite only names the container
     * already knows, so functions no longer configured are dropped when the file is rewritten.
     */
    private static void loadFunctions() {
	// Load initial values
	functions = container.getFunctions();
	try {
	    AuditXmlConfig config = new AuditXmlConfig();
	    FileInputStream is = new FileInputStream(DATASTORE);
	    Map stored;
	    try {
		stored = config.load(is);
	    } finally {
		is.close();
	    }

	    synchronized (functions) {
		Iterator iter = stored.values().iterator();
		while (iter.hasNext()) {
		    AuditFunction f = (AuditFunction) iter.next();
		    if (functions.containsKey(f.getFunction())) {
			functions.put(f.getFunction(), f);
		    }
		}
		saveConfig();
	    }

	} catch (SAXException e) {
	    log.error("Caught exeption", e);
	} catch (java.io.FileNotFoundException fnfe) {
	    // No previous datastore exists
	} catch (IOException e) {
	    log.error("Caught exeption", e);
	}

	// Runs on every path: when DATASTORE is missing on first start this creates it, and after
	// parse or read errors it rewrites the file from the current map.
	saveConfig();
	// End setup
    }

    /**
     * Writes the whole shared map; open and write failures are logged, not thrown.
     */
    private static void saveConfig() {
	try {
	    // Store in datafile
	    FileOutputStream os = new FileOutputStream(DATASTORE);
	    try {
		AuditXmlConfig config = new AuditXmlConfig();
		config.write(os, functions);
	    } finally {
		os.close();
	    }
	} catch (java.io.FileNotFoundException fnfe) {
	    log.error("Caught exeption", fnfe);
	} catch (IOException e) {
	    log.error("Caught exeption", e);
	}
    }

    /**
     * Log a AuditLogRecord
     * 
     * @param record
     *            The record to log
     * @return true if the log succeeded
     */
    public boolean log(AuditLogRecord record) {
	// A disabled log reports success without storing, as it does for records with no function or
	// with a disabled function.
	if (!enabled) {
	    return true;
	}
	// A security violation with no function is logged under "SecurityViolation", which must itself
	// be enabled for the record to be stored.
	if (record.getFunction() == null && record.isSecurityViolation()) {
	    record.setFunction("SecurityViolation");
	} else if (record.getFunction() == null) {
	    return true;
	}
	if (!isEnabled(record.getFunction())) {
	    return true;
	}
	// The ME MOID is looked up by the record's resource id and stays null if NeMap has no eqroot
	// for it.
	if (record.getMeMoid() == null) {
	    MOID moid = record.getMoid();
	    MOID neMoid = neMap.getNe(moid);
	    record.setMeMoid(neMoid);

	}
	if (log.isDebugEnabled()) {
	    log.debug(record);
	}
	if (ds != null) {
	    try {
		long seq = record.getSeq_no();
		// Zero means unassigned; the number becomes the resource id, so seq 42 is stored as "42"
		// in the collection named after this log.
		if (seq == 0) {
		    seq = SequenceNumberGenerator.getInstance()
			    .getSequnceNumber();
		    record.setSeq_no(seq);
		}
		ds.setBinaryResource(getName(), "" + seq, record);
		return true;
	    } catch (XMLDBException e) {
		log.error("Caught exeption", e);
	    }
	}
	// Reached when there is no datasource or the store failed; the record goes to the info log and
	// false is returned.
	log.info(record);
	return false;
    }

    /**
     * Delete all resources in this Auditlog
     */
    public void delete() {
	if (ds != null) {
	    try {
		ds.setBinaryResource(getName(), "", (Object) null);
	    } catch (XMLDBException e) {
		log.error("Caught exeption", e);
	    }
	}
    }

    /**
     * Return number of resources in AuditLog
     * 
     * @return Number of resources, or 0 if unavailable
     */
    public long size() {
	if (ds != null) {
	    try {
		long size = 0;
		// Counts the resources of the first collection returned for this log's name; datasource
		// errors give 0.
		List list = ds.getCollectionsForStorage(getName());
		PrioritizedCollection pc = (PrioritizedCollection) list.get(0);
		size = pc.getResourceCount();
		return size;
	    } catch (XMLDBException e) {
		log.error("Caught exeption", e);
		return 0;
	    }
	}
	return 0;
    }

    /**
     * Log a AuditLogRecord using the default AuditLog
     * 
     * @param record
     *            AuditLogRecord to log
     * @return true if the log operation succeeded
     */
    public static boolean slog(AuditLogRecord record) {
	return getInstance().log(record);
    }

    /**
     * Return Map of all functions that make up the audit log
     * 
     * @return Map of functions keyed by function name
     */
    public Map getFunctions() {
	// The same map for every instance, and null if setup never succeeded.
	return functions;
    }

    /**
     * Determine if logging is enabled for a function
     * 
     * @param function
     * @return true if the function should be logged
     */
    public boolean isEnabled(String function) {
	// Names missing from the map count as disabled.
	AuditFunction f = (AuditFunction) functions.get(function);
	return f == null ? false : f.isEnabled();
    }

    /**
     * Set logging enabled for function
     * 
     * @param function
     * @param enabled
     */
    public void setEnabled(String function, boolean enabled) {
	AuditFunction f = (AuditFunction) functions.get(function);
	// Unknown names are ignored; a change is saved to DATASTORE at once and applies to every
	// AuditLog, since the map is shared.
	if (f != null) {
	    f.setEnabled(enabled);
	    saveConfig();
	}
    }

    /**
     * Maps a resource id to the MOID of that resource's eqroot object, filled by a query at
     * startup and kept current by notifications.
     */
    static class NeMap {
	private HashMap map = new HashMap();
	private ManagementServer server = null;
	private NotificationHandler notHandler = null;
	private NotificationListener listener = new NotificationListener() {
	    public void handleNotification(Notification notification,
		    Object handback) {
		// Creation is recognized by type id and deletion by class; only objects whose object id is
		// "eqroot" change the map, keyed by their resource id.
		if (notification.getTypeId() == OCNotification.TYPE_ID) {
		    OCNotification ocn = (OCNotification) notification;
		    MOID moid = (MOID) ocn.getSource();
		    if (moid.getObjectId().getId().equals("eqroot")) {
			map.put(moid.getResourceId(), moid);
		    }
		} else if (notification instanceof ODNotification) {
		    ODNotification odn = (ODNotification) notification;
		    MOID moid = (MOID) odn.getSource();
		    if (moid.getObjectId().getId().equals("eqroot")) {
			map.remove(moid.getResourceId());
		    }
		}

	    }

	    public void handleNotifications(List notifications, Object handback) {
		for (int i = 0; i < notifications.size(); i++) {
		    handleNotification((Notification) notifications.get(i),
			    handback);
		}
	    }

	};

	/**
	 * Either service may be missing: without the server nothing is preloaded, and without the
	 * handler the map never changes after loading.
	 */
	public void startup() {
	    ServiceLocator locator = ServiceLocator.getInstance();
	    server = (ManagementServer) locator.lookup("ManagementServer",
		    false);
	    notHandler = (NotificationHandler) locator.lookup(
		    "NotificationHandler", false);
	    if (server != null) {
		loadNe();
	    }
	    if (notHandler != null) {
		subscribe();
	    }

	}

	private void subscribe() {
	    notHandler.addNotificationListener(listener, null, null);
	}

	public MOID getNe(MOID moid) {
	    // A null MOID, or one without a resource id, yields null.
	    if (moid != null && moid.getResourceId() != null) {
		return (MOID) map.get(moid.getResourceId());
	    }
	    return null;
	}

	private void loadNe() {
	    // The query MOID has "eqroot" as its only non-null part; a later result for the same
	    // resource id overwrites an earlier one.
	    MOID query = new MOID(null, "eqroot", null);
	    MOIDList result = server.queryMBeans(query);
	    if (result != null) {
		for (int i = 0; i < result.size(); i++) {
		    MOID moid = result.getMOID(i);
		    map.put(moid.getResourceId(), moid);
		}
	    }
	}
    }

}
