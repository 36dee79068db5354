/*
 * Runs automatic discovery of network elements (NEs) over SNMP for each discovery entry MBean, and
 * reports on NE start-up. startup looks up the shared services and builds a standard SNMP adapter.
 * If a license is found, it invokes startup on every NE while an EmsInitDispatcherThread waits for
 * them to report, then builds one ScanEntry per discovery entry. A ScanEntry probes every address
 * of its network mask, writes a result row per address, and identifies responding devices on
 * worker threads; these create an NE MBean, or record the address as an alias of an NE with the
 * same serial number. Scans repeat on the shared static Timer. Traps from unknown addresses go to
 * a TrapEntry, which creates the NE. Table-altered notifications on discovery rows add or remove
 * ScanEntry objects once startupFinished is set.
 */
package no.dravivio.im.discovery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.ServiceProfile;
import no.dravivio.common.as.ServiceProperties;
import no.dravivio.common.build.Release;
import no.dravivio.common.lm.LicenseManagementException;
import no.dravivio.common.lm.LicenseService;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.thread.AxxThread;
import no.dravivio.common.thread.ThreadBlocker;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.Status;
import no.dravivio.coreim.domain.Domain;
import no.dravivio.coreim.domain.UnmanagedDomain;
import no.dravivio.il.snmp.AnonymTrap;
import no.dravivio.il.snmp.AnonymTrapListener;
import no.dravivio.il.snmp.ScanListener;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpFactory;
import no.dravivio.il.snmp.SnmpProperties;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.discovery.SnmpDiscovery;
import no.dravivio.im.NeDiscovery;
import no.dravivio.im.common.IpMask;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.EquipmentDiscovery;
import no.dravivio.mgt.InstanceAlreadyExistsException;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;
import no.dravivio.mgt.notification.EmsInitNotification;
import no.dravivio.mgt.notification.NeMgtNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.SequenceNumberGenerator;
import no.dravivio.mgt.notification.TableAlteredNotification;
import no.dravivio.mgt.notification.filter.TypeFilter;
import no.dravivio.mgt.relation.RelationService;
import no.dravivio.mgt.security.AxxLoginException;

import org.apache.log4j.Category;

/**
 * Implementation of discovery service.
 *
 *
 */
public class DiscoveryServiceImpl extends DefaultBaseService implements DiscoveryService, NotificationListener {

  private Category cat = Category.getInstance("im.discovery.DiscoveryService");
  private SnmpAdapter adapter;
  private NotificationHandler notHandler;
  private ManagementServer server;
  private RelationService relationService;
  /**
   * Maps a discovery entry MOID to its ScanEntry. discover, delete and handleNotification use this
   * map under its own lock; rescan and setAttributes read it without the lock.
   */
  private Map scanEntries = new HashMap();
  private NeDiscovery neDiscovery;
  private SnmpDiscovery snmpDiscovery;
  /**
   * Maps a trap source IP string to the TrapEntry creating an NE for it. Entries are added in
   * ScanEntry.trapReceived and removed by the TrapEntry once the NE exists, so further traps from
   * that IP are queued on the same entry until then.
   */
  private Map trapEntries = new HashMap();
  private int retries = 3;
  private int timeout = 5000;
  /**
   * One Timer is shared by every ScanTimerTask of every instance, because it is static. The first
   * ScanTimerTask creates it, and shutdown cancels it, which stops the periodic scans of all
   * entries at once.
   */
  private static Timer scheduleTimer = null;
  /**
   * Read from Discovery.enableAlias. When true, a device whose serial number matches an existing
   * NE is added to that NE's IPAliases table instead of becoming a new NE.
   */
  private boolean ipAliasEnabled = true;
  /**
   * Set only as the last step of startup. handleNotification drops everything until then, so rows
   * already handled by startDiscovery are not processed a second time from notifications.
   */
  private boolean startupFinished = false;


  /**
   * Created in startup and stopped in shutdown. createNe wraps every NE creation between block()
   * and finished(), on the success path and on the failure path alike.
   */
  private ThreadBlocker blocker;
  // Public attributes

  private static String ATTR_AUTOMANAGE = "AutoManage";
  /**
   * Attribute names on discovery entry MBeans and their result rows. ATTR_SCANDISCOVER maps to
   * "SuppressScan", so a true value turns scanning off rather than on.
   */
  private static String ATTR_RESULT = "Result";
  private static String ATTR_ERROR = "Error";
  private static String ATTR_DATE = "Date";
  private static String ATTR_STATUS = "Status";
  private static String ATTR_LASTEXECTIME = "LastExecutionTime";
  private static String ATTR_TRAPDISCOVER = "TrapDiscovery";
  private static String ATTR_SCANDISCOVER = "SuppressScan";
  private static String ATTR_SCANINTERVAL = "ScanInterval";
  private static String ATTR_DOMAIN = "Domain";
  private static String ATTR_SYSOBJECTID = "sysObjectID";
  private static String ATTR_SYSDESCR = "sysDescr";


  /**
   * Class names of the MBeans queried or created here. A MOID built with null object and resource
   * parts is passed to queryMBeans to list the instances of that class.
   */
  private static String DISCOVERY_MOID = "no.dravivio.im.discovery.DiscoveryEntry";
  private static String TMN_MOID = "no.dravivio.im.AXXTMN";
  private static String NE_MOID = "no.dravivio.im.NE";

  /**
   * Builds the license feature name from the service profile name and the release, joined by an
   * underscore. For example, profile "IM" and release "R2" give "IM_R2".
   */
  private String getlicenseFeature() {
    ServiceProperties props = (ServiceProperties) getProperties();
    ServiceProfile profile = props.getServiceProfile();
    String profileName = profile.getName();
    return profileName + "_" + Release.getRelease();
  }
  /**
   * Looks up LicenseManager as optional. The method returns false when the service is absent or
   * when isLicensed throws, so startup then skips NE start and discovery.
   */
  private boolean hasLicense(String feature) {
    ServiceLocator sLocator = ServiceLocator.getInstance();
    LicenseService lm = (LicenseService) sLocator.lookup("LicenseManager", false);
    if (lm != null) {
      try {
        return lm.isLicensed(getlicenseFeature());
      } catch (LicenseManagementException e) {
        cat.error("Caught exeption", e);
      }
    }
    return false;
  }

  /**
   * Must run before startup, because the EMS init thread sleeps for emsInitMonitorWaitTime.
   * Boolean.valueOf disables aliasing for any value other than a case-insensitive "true". The wait
   * time is in milliseconds, and a non-numeric value makes parseInt throw NumberFormatException.
   */
  public void init(Properties properties) {
    super.init(properties);
    String aliasStr = properties.getProperty("Discovery.enableAlias", "true");
    ipAliasEnabled = Boolean.valueOf(aliasStr).booleanValue();
    String waitStr = properties.getProperty("Discovery.emsInitMonitorWaitTime", "5000");
    emsInitMonitorWaitTime = Integer.parseInt(waitStr);
  }

  public void snmpPropertiesChanged(SnmpProperties properties) {
    retries = properties.getRetries();
    timeout = properties.getTimeout();
  }

  /* (non-Javadoc)
   * @see no.dravivio.im.discovery.DiscoveryService#rescan(no.dravivio.mgt.MOID)
   */
  public void rescan(MOID moid) {
    // Runs the whole scan in the caller's thread. Each responding address is identified on its own
    // thread, so this returns before the NEs are created.
    ScanEntry entry = (ScanEntry) scanEntries.get(moid);
    if (entry != null) {
      entry.run();
    } else {
      cat.error("rescan: entry " + moid + " not found");
    }
  }

  /* (non-Javadoc)
   * @see no.dravivio.im.discovery.DiscoveryService#setAttributes(no.dravivio.mgt.MOID, no.dravivio.mgt.AttributeList)
   */
  public void setAttributes(MOID moid, AttributeList attributes) {
    // Applies only the attributes present in the list. The ScanEntry setters for suppress, trap
    // and interval act only when the value changes. User, password and community changes take
    // effect at the next scan or device probe.
    ScanEntry entry = (ScanEntry) scanEntries.get(moid);
    if (entry != null) {
      Attribute attribute = null;
      attribute = attributes.getAttribute("User");
      if (attribute != null) {
        entry.setUser((String) attribute.getValue());
      }
      attribute = attributes.getAttribute("Password");
      if (attribute != null) {
        entry.setPassword((String) attribute.getValue());
      }
      attribute = attributes.getAttribute("CommunityString");
      if (attribute != null) {
        entry.setCommunityString((String) attribute.getValue());
      }
      attribute = attributes.getAttribute(ATTR_TRAPDISCOVER);
      if (attribute != null) {
        entry.trapDiscovery(attribute.getBooleanValue());
      }
      attribute = attributes.getAttribute(ATTR_SCANDISCOVER);
      if (attribute != null) {
        entry.suppressScan(attribute.getBooleanValue());
      }
      // The AxxEnum value() is used as the interval in minutes; scheduleScan multiplies it by
      // 60000 to get milliseconds.
      attribute = attributes.getAttribute(ATTR_SCANINTERVAL); 
      if (attribute != null) {
        AxxEnum scanInterval = (AxxEnum) attribute.getValue();
        entry.setScanInterval(scanInterval.value());
      }
      // Affects only NEs created after this call. TrapEntry objects keep the value they copied
      // when they were built.
      attribute = attributes.getAttribute(ATTR_AUTOMANAGE);
      if (attribute != null) {
        entry.setAutoManage(attribute.getBooleanValue());
      }

    } else {
      cat.error("setAttributes: entry " + moid + " not found");
    }
  }


	/* (non-Javadoc)
	   * @see no.dravivio.common.as.DefaultBaseService#startup()
	   */
	  public void startup() {
	    // Registers for all notifications before the other lookups. handleNotification still
	    // ignores them until startupFinished is set at the end of this method.
	    Properties initProperties = getProperties();
	    neDiscovery = NeDiscovery.getInstance();
	    snmpDiscovery = new SnmpDiscovery();
	    blocker = new ThreadBlocker("Add Ne", 10);
	    ServiceLocator locator = ServiceLocator.getInstance();
	    notHandler = (NotificationHandler)locator.lookup("NotificationHandler", true);
	    notHandler.addNotificationListener(this, null, null);
	    // Called before any NE is started or discovered, so neDiscovery already knows which NE
	    // types are valid when scans probe devices.
	    neDiscovery.detectValidNeTypes();
	    server = (ManagementServer) locator.lookup("ManagementServer", true);
	    relationService = (RelationService) locator.lookup("RelationService", true);
	    SnmpFactory factory = (SnmpFactory) locator.lookup("SnmpFactory", false);
	    ArrayList mibList = factory.getSTDMibs();
	    // The adapter uses community "public", the standard MIB list and equipment id "STD". Its
	    // trap port comes from SNMP.trapPort and falls back to the port SnmpProperties already
	    // holds; a non-numeric value makes parseInt throw.
	    SnmpProperties prop = new SnmpProperties(null, "public");
	    prop.setMibList(mibList);
	    prop.setEqId("STD");
	    prop.setTrapPort(Integer.parseInt(initProperties.getProperty("SNMP.trapPort", Integer.toString(prop.getTrapPort()))));
	    adapter = factory.getAdapter(prop);
	    // Base start-up runs only after the adapter exists, since ScanEntry objects register trap
	    // listeners and cancel scans on it.
	    super.startup();
	    // Check if license is present, if not skip starting NE's and discovery
	    String feature = getlicenseFeature();
	    // Without a license, no NE is started and no discovery entry is scanned. startupFinished
	    // is still set, so new discovery rows go through the license check again in
	    // handleNotification.
	    if (!hasLicense(feature)) {
	      cat.fatal("The server is not licensed with feature " + getlicenseFeature());
	      cat.fatal("Please install license and restart the server");
	    } else {
	    	    // Start NE's
	    	    startNes2();
	  	      startDiscovery();
	    }
	    startupFinished = true;
	  }

  /**
   * Start the discovery entries.
   *
   */
  private void startDiscovery() {
    // Passes activateScan=false: each entry gets its periodic schedule and, if enabled, its trap
    // listener, but no immediate scan at start-up.
    MOID queryMoid =  new MOID(DISCOVERY_MOID, null, null);
    MOIDList entries = server.queryMBeans(queryMoid);
    if (entries != null) {
      for (int i = 0; i < entries.size(); i++) {
        discover(entries.getMOID(i), false);
      }
    }
  }

  /**
   * Start the NE's.
   *
   */
  private void startNes() {
    // Get all NE moids
    MOID queryMoid =  new MOID(NE_MOID, null, null);
    MOIDList nes =  server.queryMBeans(queryMoid);

    if (nes != null) {
      for (int i = 0; i < nes.size(); i++) {
        // For each ne.
        final MOID neMoid = nes.getMOID(i);
        Thread thread = new Thread("Start Ne:" + neMoid) {
          public void run() {
            try {
              blocker.block();
              AxxEnum enumValue = (AxxEnum) server.getAttribute(neMoid, "Manage");
              Integer neState = (Integer) enumValue.getValue();
              if (neState.equals(new Integer(0))) {
                cat.info("Start Ne:" + neMoid);
                server.setAttribute(neMoid, new Attribute("Manage", enumValue));
              }
            } catch (Throwable e) {
              cat.error("Caught exeption", e);
            }
            blocker.finished();
          }
        };
        thread.start();
      }
    }
  }

  private int emsInitMonitorWaitTime = 5000; // 5 sec by default
  private final Object neDiscoveredLock = new Object();

  /**
   * The dispatcher is started before the NEs are invoked, so the notifications NEs send while
   * starting up already reduce its set. Each startup call runs in turn; a failure is logged and
   * the remaining NEs are still started.
   */
  private void startNes2() {
    MOID queryMoid = new MOID(NE_MOID, null, null);
    MOIDList nes = server.queryMBeans(queryMoid);

    EmsInitDispatcherThread emsInitThread = new EmsInitDispatcherThread(nes);
    emsInitThread.start();

    if (nes != null) {
      for (int i = 0; i < nes.size(); i++) {
        final MOID neMoid = nes.getMOID(i);
        try {
          server.invoke(neMoid, "startup", null, null);
        } catch (Throwable e) {
          cat.error("Caught exeption", e);
        }
      }
    }
  }

  /**
   * Waits for NEs to report start-up and then sends a single EmsInitNotification. That
   * notification lists the resource ids that never reported. Reporting NEs are removed from ridSet
   * by handleNotification.
   */
  private class EmsInitDispatcherThread extends AxxThread implements NotificationListener {
    /**
     * Guarded by its own monitor in every access. waitCycles is guarded separately by the thread
     * object's monitor through the synchronized accessors.
     */
    private final Set ridSet = new HashSet();
    /**
     * The dispatcher gives up after 12 quiet sleeps. With the default 5000 ms wait and no NE
     * reporting, it sends after 12 × 5 s = 60 s. Each accepted report resets the count, so the
     * limit applies to a quiet period, not to the total time.
     */
    private final int MAX_WAIT_CYCLES = 12;
    private int waitCycles = MAX_WAIT_CYCLES;

    public EmsInitDispatcherThread (MOIDList nes) {
      super("EmsInitDispatcherThread");
      // Daemon, so a pending wait does not keep the JVM alive at shutdown.
      setDaemon(true);

      // Iterate through nes to get id's to listen for
      Iterator iter = nes.iterator();
      while (iter.hasNext()) {
        MOID neMoid = (MOID) iter.next();
        // The stored string is the MOID index part. handleNotification removes entries by
        // getResourceId().getId() of the reporting NE, so both must yield the same text for a
        // report to count.
        String ridStr = MOIDUtil.getIndexPart(neMoid);
        ridSet.add(ridStr);
      }

      // Register with a type filter
      notHandler.addNotificationListener(this, new TypeFilter(22), null);
    }

    public void safeRun() {
      try {
        boolean isSent = false;
        // The loop ends in one of two ways: the set becomes empty, and the notification goes out
        // inside the lock, or the cycles run out.
        while (!isSent && getWaitCycles() > 0) {
          Thread.sleep(emsInitMonitorWaitTime);
          synchronized (ridSet) {
            if (ridSet.isEmpty()) {
              sendNotification();
              isSent = true;
            }
            decrementWaitCycles();
          }
        }
        // The timeout path still sends, listing every id that has not reported. If no NE reported
        // at all, that is every NE queried at start-up.
        if (!isSent) {
          sendNotification();
        }
      } catch (Exception e) {
        // Any failure, including an interrupted sleep, is rethrown wrapped. The finally block
        // still deregisters the listener.
        throw new ApplicationException("Ems Init Monitor died", e);
      } finally {
        // Deregistering here means no report can alter ridSet after the notification has gone out.
        notHandler.removeNotificationListener(this);
      }
    }

    /**
     * Holds the ridSet lock so the set cannot change while it is copied into RID objects. An empty
     * set yields an empty array. The source MOID is always the TMN "tmn" object on resource
     * "DBResource".
     */
    private void sendNotification() {
      synchronized (ridSet) {
        long seqNr = SequenceNumberGenerator.getInstance().getSequnceNumber();
        MOID source = new MOID(TMN_MOID, "tmn", new RID("DBResource"));
        EmsInitNotification notif = new EmsInitNotification(source, seqNr);
        List ridList = new ArrayList(ridSet.size());
        Iterator iter = ridSet.iterator();
        while (iter.hasNext()) {
          String ridStr = (String) iter.next();
          ridList.add(new RID(ridStr));
        }
        notif.setUnInitializedResources((RID[])ridList.toArray(new RID[ridList.size()]));
        notHandler.handleNotification(notif, null);
        cat.info("Dispatched EMS init notification : " + notif.toString());
      }
    }

    /**
     * Only management notification type 9 counts as a report. Removing an id that is absent does
     * nothing to the set, but it still resets the wait cycles.
     */
    public void handleNotification(Notification not, Object handback) {
      NeMgtNotification neNot = (NeMgtNotification) not;
      int neNotType = neNot.getMgtNotifType();
      if (neNotType == 9) {
        MOID ne = neNot.getMeMoid();
        // resolve Ne
        synchronized (ridSet) {
          String ridStr = ne.getResourceId().getId();
          ridSet.remove(ridStr);
          resetWaitCycles();
        }
      }
    }

    public void handleNotifications(List notifications, Object handback) {
      Iterator iter = notifications.iterator();
      while (iter.hasNext()) {
        handleNotification((Notification)iter.next(), handback);
      }
    }

    private synchronized void resetWaitCycles() {
      this.waitCycles = MAX_WAIT_CYCLES;
    }

    private synchronized int getWaitCycles() {
      return this.waitCycles;
    }

    private synchronized void decrementWaitCycles() {
      this.waitCycles--;
    }

  }

  /* (non-Javadoc)
  * @see no.dravivio.common.as.DefaultBaseService#shutdown()
  */
  public void shutdown() {
    // Removes this listener, stops the blocker and cancels the shared timer. It does not stop
    // individual ScanEntry objects or remove their trap listeners from the adapter.
    super.shutdown();
    notHandler.removeNotificationListener(this);
    blocker.stop();
    if (scheduleTimer != null) {
      scheduleTimer.cancel();
    }

  }

  /* (non-Javadoc)
   * @see no.dravivio.mgt.notification.NotificationListener#handleNotification(no.dravivio.mgt.notification.Notification, java.lang.Object)
   */
  public void handleNotification(Notification notification, Object handback) {
    // Acts only on type id 29 whose row is a discovery entry. Event 0 creates the entry, after a
    // license check. Event 1 deletes it. Every other type or event is ignored.
    if (startupFinished) {
      switch (notification.getTypeId()) {
        case 29 :
          TableAlteredNotification tan = (TableAlteredNotification) notification;
          int event = tan.getEvent();
          MOID moid = tan.getRow();
          String clname = moid.getClassname();
          if (clname.equals(DISCOVERY_MOID)) {
            if (event == 0) {
              String feature = getlicenseFeature();
              if (!hasLicense(feature)) {
                cat.fatal("The server is not licensed with feature " + getlicenseFeature());
                cat.fatal("Please install license and restart the server");
              } else {
                boolean doScan = true;
                // Skips rows that already have a ScanEntry, so a repeated notification does not
                // start a second entry with its own timer and trap listener.
                synchronized (scanEntries) {
                  doScan = !scanEntries.containsKey(moid);
                }
                if (doScan) {
                  // activateScan=true makes the new entry scan at once, in the thread delivering
                  // this notification.
                  discover(moid, true);
                }
              }
            } else if (event == 1) {
              delete(moid);
            }
          }
          break;
      }
    }
  }

  /**
   * delete DiscoveyEntry
   *
   * @param moid DiscoveyEntry moid
   */
  private void delete(MOID moid) {
    // The entry is removed under the lock, but it is stopped outside it. stop sets the stopped
    // flag, which makes later scan callbacks, trap callbacks and waiting neDiscovered threads
    // return early.
    ScanEntry entry = null;
    synchronized (scanEntries) {
      entry = (ScanEntry) scanEntries.remove(moid);
    }
    if (entry != null) {
      entry.stop();

      adapter.cancelScan(entry);

      // Uses ipAddress.toString() as the key, the same one used when the listener was added in
      // discover and trapDiscovery.
      adapter.removeAnonymTrapListener(entry.ipAddress.toString(), entry);
    }
  }

  /**
   * Check if the given ip is set as alias for the given NE moid.
   *
   * @param neMoid the ne moid.
   * @param ip the ip that shall become an alias.
   * @return true if the ip exists as an alias.
   * @throws OperationException if invoking fails.
   */
  private boolean existsAsAlias(MOID neMoid, String ip) throws OperationException, MBeanException {
    // Reads the NE's IPAliases table through a proxy, one row at a time with next_n(1). Rows with
    // no IPAddress are skipped, and addresses are compared as exact strings. If the proxy class
    // cannot be loaded, the method logs the error and returns false.
    boolean result = false;
    TableRef tref = (TableRef) server.getAttribute(neMoid, "IPAliases");
    try {
      AxxMBTableMBean table = (AxxMBTableMBean) MBeanProxy.createInstance(tref.getMoid(), server);
      AxxIterator iter = table.getAttributes(new String[]{"IPAddress"});
      while (iter.hasNext()) {
        Object[] rows = iter.next_n(1);
        if (rows.length > 0) {
          AttributeList row = (AttributeList) rows[0];
          if (row.getAttribute("IPAddress") != null) {
            String existing = (String) row.getAttribute("IPAddress").getValue();
            if (existing.equals(ip)) {
              result = true;
              break;
            }
          }
        }
      }
    } catch (ClassNotFoundException e) {
      cat.error("Failed creating table proxy", e);
    }
    return result;
  }

  /**
   * Add ip alias if the alias does not already exist.
   *
   * @param neMoid the ne moid.
   * @param ip the ip that shall become an alias.
   */
  private void addIpAlias(MOID neMoid, String ip) throws OperationException, MBeanException {
    // A null or empty ip throws IllegalArgumentException, which is not caught here, so it reaches
    // the caller. The existence check keeps repeated discoveries from adding the same alias twice.
    try {
      if (ip == null || "".equals(ip)) {
        throw new IllegalArgumentException("Tried to add illegal ip alias - " +ip);
      }

      if (!existsAsAlias(neMoid, ip)) {
        TableRef tref = (TableRef) server.getAttribute(neMoid, "IPAliases");
        AxxMBTableMBean table = (AxxMBTableMBean) MBeanProxy.createInstance(tref.getMoid(), server);
        AttributeList newRow = new AttributeList();
        newRow.add("IPAddress", ip);
        table.addRow(newRow);
      }
    } catch (ClassNotFoundException e) {
      cat.error("Failed creating table proxy", e);
    }
  }

  /**
   * Set up scanning and trap discovery for the given discovery entry.
   */
  public void discover(MOID moid, boolean activateScan) {
    // Reads every setting of the entry from its MBean. A null Boolean or AxxEnum attribute throws
    // NullPointerException when unboxed, and that is caught and logged below, so no entry is
    // created.
    if (cat.isDebugEnabled()) cat.debug("discover:" + moid);
    try {
      IpMask ipAddress = (IpMask) server.getAttribute(moid, "Network");
      String community = (String) server.getAttribute(moid, "CommunityString");
      String user = (String) server.getAttribute(moid, "User");
      String password = (String) server.getAttribute(moid, "Password");
      String newCommunity = (String) server.getAttribute(moid, "NewCommunityString");
      String neType = (String) server.getAttribute(moid, "NEType");
      String domain = (String) server.getAttribute(moid, ATTR_DOMAIN);
      Boolean enableTrap = (Boolean) server.getAttribute(moid, "EnableTrapWhenManaged");
      Boolean disableTrap = (Boolean) server.getAttribute(moid, "DisableTrapWhenUnmanaged");
      Boolean autoManage = (Boolean) server.getAttribute(moid, ATTR_AUTOMANAGE);
      Boolean trapDisc = (Boolean) server.getAttribute(moid, ATTR_TRAPDISCOVER);
      Boolean suppressScan = (Boolean) server.getAttribute(moid, ATTR_SCANDISCOVER);
      AxxEnum scanInterval = (AxxEnum) server.getAttribute(moid, ATTR_SCANINTERVAL);
      if (ipAddress.isValid()) {
        // The ScanEntry constructor already schedules the periodic scan, unless scanning is
        // suppressed or the interval is not positive.
        ScanEntry entry = new ScanEntry(ipAddress, community, user, password,
          newCommunity, enableTrap, disableTrap, neType,
          autoManage.booleanValue(), trapDisc.booleanValue(),
          suppressScan.booleanValue(), scanInterval.value(), moid, domain);
        // The entry is stored before any scan, so rescan, setAttributes and delete can reach it
        // while the scan runs.
        synchronized (scanEntries) {
          scanEntries.put(moid, entry);
        }
        // Runs an immediate scan only when asked to and not suppressed. The scan runs in the
        // caller's thread, which is the notification thread when called from handleNotification.
        if (activateScan && !suppressScan.booleanValue()) {
          entry.setLastExecutionTime(moid);
          entry.startProgress(moid);

          // scan in this thread
          entry.run();
        }
        if (trapDisc.booleanValue()) {
          adapter.addAnonymTrapListener(ipAddress.toString(), entry);
        }
      } else {
    	  // For an invalid network mask, no ScanEntry is created. The entry gets status 3 and the
    	  // current time as its last execution time.
    	  Status err = new Status();
    	  err.setStatus(3);
        Date err_ts = Calendar.getInstance().getTime();
        server.setAttribute(moid, new Attribute(ATTR_STATUS, err));
        server.setAttribute(moid, new Attribute(ATTR_LASTEXECTIME, err_ts));
      }
    } catch (Exception e) {
      cat.error("discover:", e);
    }
  }

  /*(non-Javadoc)
   * @see no.dravivio.mgt.notification.NotificationListener#handleNotifications(java.util.List, java.lang.Object)
   */
  public void handleNotifications(List notifications, Object handback) {
    Iterator iter = notifications.iterator();
    while (iter.hasNext()) {
      Notification element = (Notification) iter.next();
      handleNotification(element, handback);
    }

  }

  /**
   * Retrieves the snmp descr attributes from the discovered node.
   *
   * @param ip the ip adress of the discovered ne,
   * @param community the community string
   *
   * @return the snmp sys descr
   */
  private String getSysDescr(String ip, String community) {
    // The caller in ScanEntry.neDiscovered catches SystemException from this call and records an
    // empty description instead.
    return snmpDiscovery.getSysDescr(ip, community);
  }
  /**
   * Retrieves the snmp sysObjectId attributes from the discovered node.
   *
   * @param ip the ip adress of the discovered ne,
   * @param community the community string
   *
   * @return the snmp sys object id
   */
  private String getSysObjectId(String ip, String community) {
    return snmpDiscovery.getSysObjectId(ip, community);
  }

  /**
   * Create NE Moid.
   *
   * @param ip
   *          ip address
   */
  private MOID createNeMoid(String ip) {
    return new MOID(NE_MOID, "NE:" + ip, null);
  }

  /**
   * Create NE with the ip address
   *
   * @param ip
   *          ip address
   * @param community
   *          community string
   * @param user
   *          user
   * @param password
   *          password
   * @return the MOID of the new NE, or null if it could not be created.
   * 
   */
  private MOID createNe(String ip, String community, String user, String password, String newCommunity, Boolean enableTrap, Boolean disableTrap, String neType, boolean autoManage, MOID resultMoid, String serialNumber, String domain) {
    // Creates the NE MBean with a single Boolean.TRUE constructor argument and sets its attributes
    // with Manage = 1. It then links the NE to a parent by a TMN_EQ_RELATION relation, and only
    // after that sets the final Manage value. If anything before the final Manage step throws, the
    // MBean named by neMoid is deleted, the method returns null, and the blocker is released.
    MOID neMoid = null;
    try {
      if (ip == null || ip.length() == 0) {
        throw new IllegalArgumentException("createNe ip = null");
      }
      blocker.block();
      neMoid = createNeMoid(ip);
      Object[] params = new Object[] {Boolean.TRUE};
      String[] sig = new String[] {Boolean.class.getName()};

      neMoid = server.create(neMoid, params, sig);
      // Set the attributes
      AttributeList toSet = new AttributeList();
      toSet.add("IPAddress", ip);
      toSet.add("CommunityString", community);
      toSet.add("NewCommunityString", newCommunity);
      toSet.add("EnableTrapWhenManaged", enableTrap);
      toSet.add("DisableTrapWhenUnmanaged", disableTrap);
      toSet.add("NEType", neType);
      toSet.add("User", user);
      toSet.add("Password", password);
      // Manage first goes in as 1 with the other attributes. The value chosen by autoManage is
      // written only after the relation exists.
      toSet.add("Manage", new AxxEnum(1));
      if (serialNumber != null) {
        toSet.add("SerialNumber", serialNumber);          
      }
      server.setAttributes(neMoid, toSet);
      // Set Manage

      AxxEnum manage = autoManage ? new AxxEnum(0) : new AxxEnum(1);
      MOID parent = null;
      String relId = null;

      // A named domain is used only when its unmanaged-domain MBean exists. Otherwise, and for
      // null or "none", the NE goes under the "Unmanaged" UnmanagedNe parent with relation id
      // "Unmanaged<->" followed by the NE object id.
      if (domain != null && !domain.equals("none")) {
        relId = domain + "<->" + neMoid.getObjectId();
        parent = new MOID(UnmanagedDomain.class.getName(),Domain.getUnmanagedName(domain), neMoid.getResourceId());
        MOIDList tst = server.queryMBeans(parent);
        if (tst.size() == 0) {
          cat.warn("Domain does not exist " + parent);
          relId = "Unmanaged<->" + neMoid.getObjectId();
          parent = new MOID("no.dravivio.coreim.tmn.UnmanagedNe", "Unmanaged", neMoid.getResourceId());
        }
      } else {
        relId = "Unmanaged<->" + neMoid.getObjectId();
        parent = new MOID("no.dravivio.coreim.tmn.UnmanagedNe", "Unmanaged", neMoid.getResourceId());
      }

      relationService.createRelation(relId, "TMN_EQ_RELATION", "parent", parent, "child", neMoid);
      try {
        // Kept in its own try block so that a failure to set Manage keeps the new NE. The failure
        // message goes into the result row's Error attribute.
        server.setAttribute(neMoid, new Attribute("Manage", manage));
      } catch (Throwable e) { 
        server.setAttribute(resultMoid, new Attribute(ATTR_ERROR, e.getMessage()));
        cat.error("Got exception", e);
      }      
      blocker.finished();
      return neMoid;
    } catch (InstanceAlreadyExistsException e) {
      cat.warn("NE already exist:" + ip);
    } catch (OperationException e) {
      cat.error("Caught OperationException", e);
    } catch (MBeanException e) {
      cat.error("Caught MBeanException", e);
    } catch (Throwable e) {
      cat.error("Caught Throwable", e);
    }
    if (neMoid != null) {
      server.delete(neMoid);
    }
    blocker.finished();
    return null;
  }



  /**
   * ScanTask
   *
   */
  class ScanTimerTask extends TimerTask {
    /**
     * Uses the delay as both the first wait and the repeat period. All ScanTimerTasks share the
     * one Timer thread, so scans of different entries never run at the same time there.
     */
    ScanEntry entry = null;

    ScanTimerTask(ScanEntry entry, long delay) {
      this.entry = entry;
      if (scheduleTimer == null) {
        scheduleTimer = new Timer();
      }
      scheduleTimer.schedule(this, delay, delay);
    }
    public void run() {
      entry.run();
    }
  }

  /**
   * Holds one discovery entry's settings and scan state. run probes every address and reports each
   * one through connectionOk or connectionNok. Responding addresses are finished on neDiscovered
   * threads, and traps from the network are turned into TrapEntry objects.
   */
  class ScanEntry extends TimerTask implements ScanListener, AnonymTrapListener {
    IpMask ipAddress;
    String community;
    String newCommunity;
    String user;
    String password;
    String matchNeType;
    Boolean enableTrap;
    Boolean disableTrap;
    boolean trapDiscover;
    boolean autoManage;
    /**
     * Progress counts the addresses that are done; maxNe is the number of addresses in the mask.
     * The percentage is progress*100/maxNe with integer division, so 3 of 8 gives 37.
     */
    int progress = 0;
    int maxNe = 1;
    /**
     * True for any address count other than one. A single-address entry reports a failed
     * connection right away, while a subnet reports only when no address answered.
     */
    boolean subnet = false;
    /**
     * The discovery entry's own MOID. The Status, Result table and LastExecutionTime attributes
     * written by the scan live on it.
     */
    MOID statusMoid;
    /**
     * Set only by stop() and never cleared. It makes the callbacks, traps and pending neDiscovered
     * threads of a deleted entry do nothing.
     */
    boolean stopped = false;
    boolean suppressScan;
    int scanInterval;
    String domain;

    // TimerTask
    ScanTimerTask timer = null;

    Set foundSerials = new HashSet();
    Set finishedSerials = new HashSet();
    /**
     * Set by any per-address failure in the current run and cleared by startProgress. On the last
     * address it decides between final status 3 and 2.
     */
    private boolean statusError;
    /**
     * Counts the addresses that answered in the current run. A subnet that ends with zero gets a
     * "Did not find any NE" result row and error status.
     */
    private int numberOfConnectionOk;

    public ScanEntry(IpMask ipAddress, String community, String user, String password, String newCommunity, Boolean enableTrap, Boolean disableTrap, String neType, boolean autoManage, boolean trapDiscover, boolean suppressScan, int scanInterval, MOID statusMoid, String domain) {
      this.ipAddress = ipAddress;
      this.community = community;
      this.user = user;
      this.password = password;
      this.newCommunity = newCommunity;
      this.enableTrap = enableTrap;
      this.disableTrap = disableTrap;
      this.matchNeType = neType;
      this.trapDiscover = trapDiscover;
      this.autoManage = autoManage;
      this.statusMoid = statusMoid;
      this.suppressScan = suppressScan;
      this.scanInterval = scanInterval;
      this.domain = domain;
      // The mask is expanded here only to count its addresses; run expands it again for each scan.
      Collection collection = ipAddress.getAdresses();
      maxNe = collection.size();
      subnet = maxNe != 1;
      scheduleScan();
    }

    public void setPassword(String password) {
      this.password = password;
    }

    public void setUser(String user) {
      this.user = user;
    }
    /**
     * Set the automanage attribute.
     * @param b
     */

    public void setAutoManage(boolean b) {
      if (cat.isDebugEnabled()) { cat.debug(statusMoid + ":setAutoManage:" + b); }
      if (autoManage != b) {
        autoManage = b;

      }
    }

    public void setCommunityString(String community) {
      if (cat.isDebugEnabled()) { cat.debug(statusMoid + ":setCommunityString:" + community); }
      this.community = community;
    }
    /**
     * Turning suppression on cancels the schedule and turning it off restores it. A scan already
     * running is not interrupted.
     */
    public void suppressScan(boolean suppress) {
      if (cat.isDebugEnabled()) { cat.debug(statusMoid + ":suppressScan:" + suppress); }
      if (this.suppressScan != suppress) {
        this.suppressScan = suppress;
        if (suppressScan) {
          cancelScheduledScan();
        } else {
          scheduleScan();
        }
      }
    }
    /**
     * Adds or removes this entry as the adapter's anonymous trap listener for its network, only
     * when the setting changes.
     */
    public void trapDiscovery(boolean trapDiscovery) {
      if (cat.isDebugEnabled()) { cat.debug(statusMoid + ":trapDiscovery:" + trapDiscovery); }
      if (trapDiscover != trapDiscovery) {
        trapDiscover =trapDiscovery; 
        if (trapDiscovery) {
          adapter.addAnonymTrapListener(ipAddress.toString(), this);
        } else {
          adapter.removeAnonymTrapListener(ipAddress.toString(), this);
        }
        
      }
    }
    /**
     * Any change cancels the current schedule. For example, 15 reschedules at 15 × 60000 = 900000
     * ms, while zero or a negative value leaves no periodic scan.
     */
    public void setScanInterval(int interval) {
      if (cat.isDebugEnabled()) { cat.debug(statusMoid + ":setScanInterval:" + interval); }
      if (this.scanInterval != interval) {
        this.scanInterval = interval;
        cancelScheduledScan();
        if (scanInterval > 0) {
          scheduleScan(); 
          
        }
      }
    }
    /**
     * Cancels the timer but leaves the field set. A later scheduleScan, for example from finished,
     * therefore schedules nothing for a stopped entry.
     */
    public void stop() {
      if (cat.isDebugEnabled()) { cat.debug(statusMoid + "stop"); }
      stopped = true;
      if (timer != null) {
        timer.cancel();
      }
    }

    private boolean neExists(String ip) throws OperationException, MBeanException {
      return getNeMoidFor(ip) != null;
    }

    /**
     * Checks the NEs on this entry's resource and returns the first whose object id is "NE:" + ip
     * or whose alias table holds ip. Each NE examined costs a read of its alias table.
     */
    private MOID getNeMoidFor(String ip) throws OperationException, MBeanException {
      String ipOid = "NE:" + ip;
      MOID queryMoid = new MOID(NE_MOID, null, statusMoid.getResourceId());
      MOIDList qresult = server.queryMBeans(queryMoid);
      Iterator iter = qresult.iterator();
      while (iter.hasNext()) {
        MOID neMoid = (MOID) iter.next();
        if (neMoid.getObjectId().getId().equals(ipOid)) {
          return neMoid; 
        }
        if (existsAsAlias(neMoid, ip)) {
          return neMoid;
        }
      }
      return null;
    }
    

    /**
     * Returns the IPAddress of the first NE of any resource whose SerialNumber equals the given
     * one. As a side effect, it records ip as an alias of that NE. A null serial returns null
     * without a query, and no match returns null, which tells the caller to create a new NE.
     */
    private String getMainIpFor(String serialNumber, String ip) throws OperationException, MBeanException {
      String mainIp = null;
      // Check if this serial exists on other Ne if so create as alias.
      if (serialNumber != null) {
        MOID queryMoid = new MOID(NE_MOID, null, null);
        MOIDList list = server.queryMBeans(queryMoid);
        Iterator moids = list.iterator();
        while (moids.hasNext()) {
          MOID neMoid = (MOID) moids.next();
          Object ser = server.getAttribute(neMoid, "SerialNumber");
          if (serialNumber.equals(ser)) {
            mainIp = (String) server.getAttribute(neMoid, "IPAddress");
            addIpAlias(neMoid, ip);
            break;
          }
        }  
      }
      return mainIp;
    }

    /**
     * Called once per address, from the scan thread and from the neDiscovered threads, hence
     * synchronized. For a responding address, the count only moves when its neDiscovered thread
     * finishes, so the final status waits for the slowest device. With maxNe 4 the progress steps
     * are 25, 50, 75 and 100.
     */
    private synchronized void incrementProgress(MOID statusMoid) {
      try {
        Status status = (Status) server.getAttribute(statusMoid, ATTR_STATUS);
        progress++;
      	status.setProgress(progress * 100 / maxNe);
        if (progress == maxNe) {

          if (subnet && numberOfConnectionOk == 0) {
            TableRef result = (TableRef) server.getAttribute(statusMoid, ATTR_RESULT);
            AxxMBTableMBean table = (AxxMBTableMBean) MBeanProxy.createInstance(result.getMoid(), server);
            AttributeList aList = new AttributeList();
            aList.add(new Attribute(ATTR_RESULT, "Did not find any NE on this subnet"));
            aList.add(new Attribute(ATTR_DATE, new Date()));
            table.addRow(aList);
            statusError = true;
          }

          

          if (statusError) {
           status.setStatus(3);
          } else {
           status.setStatus(2);
          }
 
         
        }
        // The status is written back on every call, not only at the end, so the progress
        // percentage is visible during a run.
        server.setAttribute(statusMoid, new Attribute(ATTR_STATUS, status));
        if (cat.isDebugEnabled()) { cat.debug("incrementProgress:" + status); }
      } catch (Exception e) {
        cat.error("Caught exeption", e);
      }
    }
    

    /**
     * Resets the counters and error flag for a new run. It writes a fresh Status with value 1,
     * which drops any earlier message or progress.
     */
    private synchronized void startProgress(MOID statusMoid) {
      progress = 0;
      statusError = false;
      numberOfConnectionOk = 0;
    	
      Status status = new Status();
    	status.setStatus(1);
    	
      try {
        server.setAttribute(statusMoid, new Attribute(ATTR_STATUS, status));
      } catch (Exception e) {
        cat.error("Caught exeption", e);
      }
    }

    private synchronized void setLastExecutionTime(MOID statusMoid) {
      try {
        server.setAttribute(statusMoid, new Attribute(ATTR_LASTEXECTIME, new Date()));
      } catch (Exception e) {
        cat.error("Caught exeption", e);
      }
    }

    /**
     * Deletes every result row and then clears the table. If getRows returns null, clear is
     * skipped. A failure is logged and the scan goes on with the old rows.
     */
    private synchronized void deleteResult(MOID statusMoid) {
      try {
        TableRef result = (TableRef) server.getAttribute(statusMoid, ATTR_RESULT);
        AxxMBTableMBean table = (AxxMBTableMBean) MBeanProxy.createInstance(result.getMoid(), server);
        MOID rowMoid[] = table.getRows();
        if (rowMoid != null) {
          for (int i = 0; i < rowMoid.length; i++) {
            table.deleteRow(rowMoid[i]);
          }
          table.clear();
        }
      } catch (Exception ex) {
        cat.error("Caught exception ex", ex);
      }
    }

    /**
     * Finishes one responding address on its own thread, after a 4 s pause. Every outcome writes a
     * result and counts the address in the progress. All except a type mismatch also send a
     * table-altered notification for the row.
     */
    private void neDiscovered(String ip, MOID statusMoid, MOID resultTableMoid, MOID resultMoid) {
      Thread thread = new Thread("NE Discovered:" + ip) {
        public void run() {
          // wait a little before querying the device
          try {
            // An interrupt during the pause is ignored, and processing goes on.
            Thread.sleep(4000);
          } catch (Throwable t) {
            
          }
            
          try {
        		
            // The lock belongs to the outer service, so one address is handled at a time across
            // all entries. Another thread cannot create the same NE or alias between this thread's
            // check and its creation.
            synchronized(neDiscoveredLock) {
              if (stopped) {
                return;
              }
              MOID neMoid = getNeMoidFor(ip);
              // For an address that already belongs to an NE, the method records that and
              // refreshes sysDescr. It then recreates the NE's Unmanaged relation, logging a
              // failure only at debug level.
              if (neMoid != null) {
                server.setAttribute(resultMoid, new Attribute(ATTR_RESULT, "NE already added"));
                String sysDescr = null; 
                try { 
                  sysDescr = getSysDescr(ip, community);
                } catch (SystemException se) {
                  sysDescr  = "";
                }
                server.setAttribute(resultMoid, new Attribute(ATTR_SYSDESCR, sysDescr));
                incrementProgress(statusMoid);
                sendResultEdited(resultTableMoid, resultMoid);
                // Recreate the relation of the existing ne
                String relId = "Unmanaged<->" + neMoid.getObjectId();
                MOID parent = new MOID("no.dravivio.coreim.tmn.UnmanagedNe","Unmanaged", neMoid.getResourceId());
                try {
                  relationService.createRelation(relId, "TMN_EQ_RELATION", "parent", parent, "child", neMoid);
                } catch (Exception e) {
                  cat.debug("Failed recreating relation", e);
                }
                return;
              }
              String sysDescr = null; 
              // The description is fetched only with a non-empty community. A SystemException
              // leaves it unset, and discovery goes on.
              if (community != null && !"".equals(community)) {
                try { 
                  sysDescr = getSysDescr(ip, community);
                  if (sysDescr != null) {
                    server.setAttribute(resultMoid, new Attribute(ATTR_SYSDESCR, sysDescr));
                  }
                } catch (SystemException se) {
                }
              }
              EquipmentDiscovery discovery = neDiscovery.discover(ip, community, user, password);
              if (discovery != null) {
                String neType = discovery.getEqType();
                boolean isBroadcast = discovery.isBroadcastAddress();
                if (isBroadcast) {
                  cat.debug(statusMoid + " is a broadcast ip:" + ip);
                  server.setAttribute(resultMoid, new Attribute(ATTR_RESULT, "Broadcast address"));
                  incrementProgress(statusMoid);
                  sendResultEdited(resultTableMoid, resultMoid);
                  return;
                }
                String serialNumber = null;
                // A type that does not match counts toward progress, but no result text or
                // notification is sent, so the row keeps its "NE discovered by scan" text.
                if (!matchType(neType)) {
                  incrementProgress(statusMoid);
                  return;
                }
                if (cat.isDebugEnabled()) { cat.debug(statusMoid + ":Discovered NE is of type:" + neType); }
                try {
                  serialNumber = discovery.getSerialNumber();
                } catch (SystemException se) {
                  cat.error(se.getMsg());
                  statusError = true;
                  server.setAttribute(resultMoid, new Attribute(ATTR_ERROR, se.getMessage()));
                  incrementProgress(statusMoid);
                  sendResultEdited(resultTableMoid, resultMoid);
                  return;
                }  
                // A device whose serial number is missing or empty is left out, because aliasing
                // and NE creation both rely on it.
                if (serialNumber == null || serialNumber.length() == 0) {
                  String message = "Not able to read serial number. Excluding element.";
                  statusError = true;
                  server.setAttribute(resultMoid, new Attribute(ATTR_RESULT, message));
                  incrementProgress(statusMoid);
                  sendResultEdited(resultTableMoid, resultMoid);
                  return;
                }
                if (ipAliasEnabled) {
                  synchronized (foundSerials) {
                    foundSerials.add(serialNumber);
                  }
                  // A matching serial turns this address into an alias of the existing NE, and no
                  // new NE is created.
                  String mainIp = getMainIpFor(serialNumber, ip);
                  if (mainIp != null) {
                    server.setAttribute(resultMoid, new Attribute(ATTR_RESULT, "Added as alias for " + mainIp));
                    incrementProgress(statusMoid);
                    sendResultEdited(resultTableMoid, resultMoid);
                    return;
                  }
                }
                String msgString = "NE of type " + neType + " discovered";
                server.setAttribute(resultMoid, new Attribute(ATTR_RESULT, msgString));
                // If createNe returns null, the result stays "discovered" rather than "added". Any
                // error from setting Manage is already in the row's Error attribute.
                neMoid = createNe(ip, community, user, password, newCommunity, enableTrap, disableTrap, neType, autoManage, resultMoid, serialNumber, domain);
                if (neMoid != null) {
                  msgString = "NE of type " + neType + " added";
                  server.setAttribute(resultMoid, new Attribute(ATTR_RESULT, msgString));
                }
                if (serialNumber != null) {
                  synchronized (foundSerials) {
                    finishedSerials.add(serialNumber);
                  }
                }
              } else {
                String msgString = "Not supported";
                server.setAttribute(resultMoid, new Attribute(ATTR_RESULT, msgString));
              }
              incrementProgress(statusMoid);
              sendResultEdited(resultTableMoid, resultMoid);
            }
          } catch (Exception e) {
            if (!stopped) {
              cat.error("Caught exeption", e);
            }
          }
        }
      };
      thread.start();
    }

    /**
     * Tells listeners that the given result row changed, using event id 2 and the next global
     * sequence number.
     */
    private void sendResultEdited(MOID table, MOID row) {
      long seqNr = SequenceNumberGenerator.getInstance().getSequnceNumber();
      int evtId = 2;
      TableAlteredNotification tan = new TableAlteredNotification(table, row, evtId, seqNr);
      notHandler.handleNotification(tan, null);
    }

    /**
     * Adds a result row for the address and hands it to neDiscovered. The progress for this
     * address is counted later by that thread. run passes null for value, so String.valueOf stores
     * the text "null" as sysObjectID.
     */
    public void connectionOk(String ip, Object value, Object handback) {
      if (cat.isDebugEnabled()) {
        cat.debug(statusMoid + ":connection ok: ip=" + ip + " value=" + value + " handback=" + handback);
      }
      if (stopped) {
        return;
      }
      numberOfConnectionOk++;
      try {
        TableRef result = (TableRef) server.getAttribute(statusMoid, ATTR_RESULT);
        AxxMBTableMBean table = (AxxMBTableMBean) MBeanProxy.createInstance(result.getMoid(), server);
        AttributeList aList = new AttributeList();
        aList.add(new Attribute("IPAddress", ip));
        aList.add(new Attribute(ATTR_RESULT, "NE discovered by scan"));
        aList.add(new Attribute(ATTR_SYSOBJECTID, String.valueOf(value)));
        aList.add(new Attribute(ATTR_DATE, new Date()));
        MOID resultRow = table.addRow(aList);
        neDiscovered(ip, statusMoid, result.getMoid(), resultRow);
      } catch (Exception e) {
        cat.error(statusMoid + ":connectionOK" + ip, e);
      }
    }

    public void connectionNok(String ip, Object handback) {
      if (cat.isDebugEnabled()) {
        cat.debug("connection Nok: ip=" + ip + " handback=" + handback);
      }
      if (stopped) {
        return;
      }
      try {
        // A single-address entry is marked status 3 "Connection NOK" right away, with a result
        // row. On a subnet a silent address only counts toward progress.
        if (!subnet) {
          Status status = (Status) server.getAttribute(statusMoid, ATTR_STATUS);
          status.setMsg("Connection NOK");
          status.setStatus(3);
          server.setAttribute(statusMoid, new Attribute(ATTR_STATUS, status));
          statusError = true;
          TableRef result = (TableRef) server.getAttribute(statusMoid, ATTR_RESULT);
          AxxMBTableMBean table = (AxxMBTableMBean) MBeanProxy.createInstance(result.getMoid(), server);
          AttributeList aList = new AttributeList();
          aList.add(new Attribute("IPAddress", ip));
          aList.add(new Attribute(ATTR_RESULT, "Connection not ok"));
          aList.add(new Attribute(ATTR_DATE, new Date()));
          table.addRow(aList);
        }
        // Re-reads Status from the MBean, so the message set above is kept when the final status
        // is written.
        incrementProgress(statusMoid);
      } catch (Exception e) {
        if (!stopped) {
          cat.error("Caught exeption", e);
        }
      }
    }
    /**
     * finished
     */
    public void finished(Object handback) {
      if (cat.isDebugEnabled()) {
    	  cat.debug(statusMoid + ":finished handback=" + handback);
    	  
      }
      // Does nothing while a schedule exists. It restores the periodic scan only after the timer
      // was cancelled and set to null.
      scheduleScan();
    }
    /* (non-Javadoc)
     * @see no.dravivio.il.snmp.AnonymTrapListener#trapReceived(no.dravivio.il.snmp.AnonymTrap)
     */
    public void trapReceived(AnonymTrap t) {
      // Traps are dropped for a stopped entry, and for one already marked ignored by another
      // listener.
      if (stopped) {
        return;
      }
      if (t.ignore()) {
        return;
      }
      String ip =  t.getIp();
      String community =  t.getCommunity();
      String serialNumber = null;
      String neType = null;
      try {
        // An address that already has an NE, by main IP or by alias, is marked ignored so later
        // traps from it stop here.
        if (neExists(t.getIp())) {
          // No need to deal with this trap again
          t.setIgnore(true);
          return;
        } 
        // The device is probed with the trap's own community and no user or password, to learn its
        // type and serial number.
        EquipmentDiscovery discovery = neDiscovery.discover(ip, community, null, null);
        if (discovery != null) {
          neType = discovery.getEqType();
        }
       
        // When the serial matches another NE, the address is recorded as that NE's alias, and the
        // trap is marked ignored.
        if (ipAliasEnabled && discovery != null) {
          serialNumber = discovery.getSerialNumber();
          String mainIp = getMainIpFor(serialNumber, ip);
          if (mainIp != null) {
            t.setIgnore(true);
            return;
          }
        }
      } catch (Exception e) {
        cat.error("Failed checking for NE existence - " + ip, e);
      }
      

      TrapEntry entry = (TrapEntry) trapEntries.get(t.getIp());
      if (entry == null) {
        synchronized (trapEntries) {
          String tCommunity = null;
          // A trap without an equipment id takes the probed type. When neither is known, the trap
          // is marked ignored.
          if (t.getEqId() == null) {
            if (neType == null) {
              t.setIgnore(true);
              return;
            }
            t.setEqId(neType);
          }
          // A mismatched type returns without creating an entry or marking the trap.
          if (!matchType(t.getEqId())) {
            return;
          }
          entry = new TrapEntry(autoManage, tCommunity, user, password, newCommunity, enableTrap, disableTrap, statusMoid, serialNumber, domain);
          trapEntries.put(t.getIp(), entry);
          t.setIgnore(true);
        }
      }
      entry.trapReceived(t);
    }

    /**
     * Match found ne with specified match type.
     *
     * @param foundNe the found Ne type.
     * @return true if matched, false otherwise.
     */
    private boolean matchType(String foundNe) {
      // A null on either side or a configured "*" matches any type; otherwise the strings must be
      // equal. With configured "A", found "A" matches and found "B" does not.
      if (matchNeType == null || foundNe == null) {
        return true;
      }
      if (matchNeType.equals("*")) {
        return true;
      }
      return matchNeType.equals(foundNe);
    }


    /* (non-Javadoc)
     * @see no.dravivio.il.snmp.AnonymTrapListener#trapsReceived(java.util.List)
     */
    public void trapsReceived(List traps) {
      if (stopped) {
        return;
      }
      Iterator iter = traps.iterator();
      while (iter.hasNext()) {
        AnonymTrap element = (AnonymTrap) iter.next();
        trapReceived(element);
      }
    }

    /**
     * Sets the field back to null so that scheduleScan can create a new task later.
     */
    private void cancelScheduledScan() {
      if (timer != null) {
        timer.cancel();
        timer = null;
      }
    }
    /**
     * Converts minutes to milliseconds in int arithmetic. From 35792 minutes up, the product
     * passes Integer.MAX_VALUE and becomes negative, and Timer.schedule rejects a negative delay
     * with IllegalArgumentException.
     */
    private void scheduleScan() {
      if (!suppressScan && scanInterval > 0 && timer == null) {
        
        timer = new ScanTimerTask(this, scanInterval * 1000 * 60);  
      }
    }
    /**
     * Runs in the Timer thread or in the caller's thread. It resets the progress, empties the
     * result table and stamps the time, then probes each address in turn. An address is reported
     * as not connected when neDiscovery finds no equipment, when connect returns false, or when
     * login fails.
     */
    public void run() {
      if (cat.isDebugEnabled()) {
    	  cat.debug(statusMoid + ":run");
    	  
      }
      startProgress(statusMoid);
      deleteResult(statusMoid);
      setLastExecutionTime(statusMoid);
      Collection adresses = ipAddress.getAdresses();
      Iterator iterator = adresses.iterator();
      while (iterator.hasNext()) {
        String ip = (String) iterator.next();
        EquipmentDiscovery discover = neDiscovery.discover(ip, community, user, password);
        if (discover != null) {
          try {
            boolean connected = discover.connect(ip, community, user, password);
            if (connected) {
              connectionOk(ip, null, null);
            } else {
              connectionNok(ip, null);
            }
          } catch (AxxLoginException e) {
            connectionNok(ip, null); 
          }
        } else {
          connectionNok(ip, null);
        }
      }
    }
    /**
     * Always returns false without cancelling. The periodic schedule is held by the separate
     * ScanTimerTask, which stop and cancelScheduledScan cancel.
     */
    public boolean cancel() {
      return false;
    }
  }

  /**
   * Creates the NE for one unknown trap source. The first trap starts a creation thread, and later
   * traps are only queued. The settings are copied from the owning ScanEntry when this object is
   * built.
   */
  class TrapEntry implements AnonymTrapListener {
    protected boolean autoManage;
    protected String community;
    protected String user;
    protected String password;
    protected String newCommunity;
    protected Boolean enableTrap;
    protected Boolean disableTrap;
    private String domain;
    private boolean inProgress;
    private List trapQueue = new ArrayList();
    private MOID statusMoid;
    private String serialNumber;

    public TrapEntry(boolean autoManage, String community, String user, String password, String newCommunity, Boolean enableTrap, Boolean disableTrap, MOID statusMoid, String serialNumber, String domain) {
      this.autoManage = autoManage;
      this.community = community;
      this.user = user;
      this.password = password;
      this.newCommunity = newCommunity;
      this.enableTrap = enableTrap;
      this.disableTrap = disableTrap;
      this.statusMoid = statusMoid;
      this.serialNumber = serialNumber;
      this.domain = domain;
    }

    
    /**
     * Create the NE and insert Traps.
     *
     * @param t
     */
    private void neDiscovered(AnonymTrap t) {

      // The values come from the first trap. The NE is created with that trap's community, not the
      // community field of this entry.
      final String ip = t.getIp();
      final String community = t.getCommunity();
      final String eqId = t.getEqId();
      Thread thread = new Thread("Ne discovered by trap:" + t.getIp()) {
        public void run() {
          String neType = eqId;
          if (neType != null) {
            if (cat.isDebugEnabled()) { cat.debug("Discovered NE is of type:" + neType); }

            MOID resultRow = null;
            TableRef result = null;
            try {
              // Writes a "discovered by trap" row into the owning entry's result table. If this
              // fails, resultRow can stay null, but NE creation still goes ahead.
              result = (TableRef) server.getAttribute(statusMoid, ATTR_RESULT);
              AxxMBTableMBean table = (AxxMBTableMBean) MBeanProxy.createInstance(result.getMoid(), server);
              AttributeList aList = new AttributeList();
              aList.add(new Attribute("IPAddress", ip));
              aList.add(new Attribute(ATTR_RESULT, "NE type:" + eqId + " discovered by trap"));
              aList.add(new Attribute(ATTR_DATE, new Date()));
              resultRow = table.addRow(aList);
              String sysDescr = getSysDescr(ip, community);
              if (sysDescr != null) {
                server.setAttribute(resultRow, new Attribute(ATTR_SYSDESCR, sysDescr));
              }
              String sysObjectID = getSysObjectId(ip, community);
              if (sysObjectID != null) {
                server.setAttribute(resultRow, new Attribute(ATTR_SYSOBJECTID, sysObjectID));
              }
            } catch (Exception e) {
              cat.error("Ne discovered Caught exeption", e);
            }
            MOID neMoid = createNe(ip, community, user, password, newCommunity, enableTrap, disableTrap, neType, autoManage, resultRow, serialNumber, domain);
            if (neMoid != null) {
              // Once the NE exists, the IP is removed from trapEntries. Later traps from it then
              // stop at the existence check in ScanEntry.trapReceived.
              trapEntries.remove(ip);

              String msgString = "NE of type " + neType + " added";
              cat.info(msgString);

              ServiceLocator locator = ServiceLocator.getInstance();
              MBeanContainer container = (MBeanContainer)locator.lookup("MBeanContainer", false);
              ManagedResource resource = container.getMResource(new RID(ip));
              try {
                server.setAttribute(resultRow, new Attribute(ATTR_RESULT, msgString));
              } catch (Exception e) {
                cat.error("Caught exeption", e);
              }
              if (resource != null) {
                insertTraps((SnmpResource) resource);
              }
            }
            // The table-altered notification is sent only when a result row was created, whether
            // or not the NE was added.
            if (result != null && result.getMoid() != null && resultRow != null) {
              long seqNr = SequenceNumberGenerator.getInstance().getSequnceNumber();
              int evtId = 2;
              TableAlteredNotification tan = new TableAlteredNotification(result.getMoid(), resultRow, evtId, seqNr);
              notHandler.handleNotification(tan, null);
            }
          }
        }
      };
      thread.start();
    }


    /**
     * Synchronized with the inProgress flag, so each TrapEntry starts at most one creation thread.
     */
    public synchronized void trapReceived(AnonymTrap t) {
      addTrap(t);
      if (inProgress) {
        return;
      }
      inProgress = true;
      this.neDiscovered(t);
    }


    /**
     * Queue the trap.
     *
     * @param t the trap.
     */
    private void addTrap(AnonymTrap t) {
      synchronized (trapQueue) {
        trapQueue.add(t);
      }

    }
    // Queued traps are not inserted into the resource.
    private void insertTraps(SnmpResource resource) {
    }

    public void trapsReceived(List traps) {
      Iterator iter = traps.iterator();
      while (iter.hasNext()) {
        AnonymTrap element = (AnonymTrap) iter.next();
        trapReceived(element);
      }
    }

  }

}
