/*
 * Gives static access to well-known management objects, reached by building a query MOID, taking
 * the first match from the management server and wrapping it in an MBeanProxy. Some getters go
 * through a static cache keyed by the query MOID. A listener on the client notification handler
 * drops a cached entry when an ODNotification names the matching managed element. Other helpers
 * resolve a resource's NE root, its domain, its label, slot and port numbers from object ids, and
 * MBean classes or constraint ids from function-factory aliases. The management server and
 * relation service are looked up once and then reused.
 */
package no.dravivio.im;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.StringUtil;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.coreim.domain.Domain;
import no.dravivio.coreim.domain.DomainMBean;
import no.dravivio.coreim.domain.UnmanagedDomain;
import no.dravivio.im.discovery.EquipmentLocatorMBean;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;
import no.dravivio.mgt.funcfac.FunctionFactoryMBean;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.ODNotification;
import no.dravivio.mgt.notification.filter.TypeFilter;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;
import no.dravivio.mgt.relation.RelationService;
import no.dravivio.mgt.relation.RelationServiceDB;

public class IMLookup
{

   /**
    * Shared by all helpers. Failures that a helper catches are logged here, and the cache logs at
    * debug level.
    */
   protected static Logger log =  Logger.getLogger("im.IMLookup");
   /**
    * Filled lazily by getMS and getRS on first use.
    */
   protected static ManagementServer serv;
   protected static RelationService rs;

   /**
    * Keys are query MOIDs, not the MOIDs of the proxies, so several queries can map to one proxy.
    * A null value can be stored, and lookupCache cannot tell it from a missing key.
    */
   private static Map<MOID, Mo> moCache = new HashMap<MOID, Mo>();

   static {
      // The TypeFilter and the listener are registered when the class loads, so the handler must
      // be resolvable at that point.
      TypeFilter filter = new TypeFilter(1);
      getClientSideNotificationHandler().addNotificationListener(new NotificationListener() {
         public void handleNotification(Notification notification, Object handback) {
            if (notification instanceof ODNotification) {
               ODNotification not = (ODNotification)notification;
               synchronized (moCache) {
                  if (log.isDebugEnabled()) {
                     log.debug("REMOVE: " + not.getMeMoid());
                  }
                  // The first removal handles a key equal to the notified element. The loop then
                  // drops every entry whose proxy has that id, because most keys are query MOIDs
                  // that differ from the proxy's own id.
                  moCache.remove(not.getMeMoid());
                  Iterator<Map.Entry<MOID, Mo>> it = moCache.entrySet().iterator();
                  while (it.hasNext()) {
                     Mo cached = it.next().getValue();
                     if ((null != cached) && not.getMeMoid().equals(cached.getId())) {
                        it.remove();
                     }
                  }
               }
            }
         }

         // Batch delivery just feeds each notification to the single-notification handler in turn.
         public void handleNotifications(List notifications, Object handback) {
            Iterator iter = notifications.iterator();
            while(iter.hasNext()) {
               handleNotification((Notification)iter.next(), handback);
            }
         }
      }, filter, "IMLookup");
   }

   /**
    * Returns null both for a key that is missing and for a key cached with null, so callers
    * re-query in either case.
    */
   private static Mo lookupCache(MOID q) {
      Mo rc = null;
      synchronized (moCache) {
         rc = moCache.get(q);
      }
      if (log.isDebugEnabled()) {
         log.debug("LOOKUP: " + q + " -> " + ((null == rc) ? "null" : rc.getId().toString()));
      }
      return rc;
   }

   private static void insertCache(MOID k, Mo v) {
      synchronized (moCache) {
         if (log.isDebugEnabled()) {
            log.debug("INSERT: " + k + " -> " + ((null == v) ? "null" : v.getId().toString()));
         }
         moCache.put(k, v);
      }
   }

   protected IMLookup()
   {
   }

   /**
    * With wait false, at most one query is made. With wait true, it queries every 500 ms until a
    * proxy exists. Each result, even null, is written to the cache. A failed attempt still sleeps
    * once, so a non-waiting miss costs about 500 ms. An interrupt restores the flag and returns
    * null.
    */
   protected static Mo lookupAndCreate(MOID q, boolean wait) {
      Mo bean = lookupCache(q);
      int attemptCount = 0;
      while ((null == bean) && ((wait) || (1 > attemptCount))) {
         MOID match = queryOne(q);
         bean = createProxy(match);
         insertCache(q, bean);
         attemptCount++;
         if (null == bean) {
            try { Thread.sleep(500); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; } // Wait a bit
         }
      }
      return bean;
   }


   public static Mo getLinkManager() {
      // A null class and null resource match any MBean whose object id is "LinkManager".
      MOID query = new MOID(null, "LinkManager", null);
      return lookupAndCreate(query, false);
   }

   public static AxxIterator getCustomers(String[] attributes)
            throws EnvironmentException
   {
      AxxIterator rc = null;
      // Only the Customers MBean on DBResource is queried, and its "Customers" attribute must be a
      // TableRef.
      MOID query = new MOID("no.dravivio.im.common.customer.Customers", "Customers", new RID("DBResource"));
      TableRef r;
      try
      {
         r = (TableRef)getMS().getAttribute(query, "Customers");
      }
      catch(MBeanException e)
      {
         // A failed attribute read is wrapped as EnvironmentException, so callers see one checked
         // exception type.
         throw new EnvironmentException("Failed to load Customer table", e);
      }
      // The iterator walks the rows through a proxy of the referenced table MBean and fetches only
      // the named attributes.
      rc = new AxxMBTable.MBeanTableIterator((AxxMBTableMBean)createProxy(r.getMoid()), getMS(), attributes);
      return rc;
   }

   public static Mo getSNCManager()
	{
	  MOID query = new MOID(null, "SNCManager", null);
      // Blocks until an SNCManager is registered, unlike getLinkManager.
      return lookupAndCreate(query, true);
	}

   public static Mo getFTPServer()
   {
      MOID query = new MOID(null, "no.dravivio.ftp.FTP", null);
      return lookupAndCreate(query, true);
   }

	public static Mo getProblemManager()
	{
		MOID query = new MOID(null, "ProblemManager", null);
		return lookupAndCreate(query, true);
	}

	public static Mo getE2EManager()
	{
		MOID query = new MOID(null, "E2EManager", null);
      // Returns at once, possibly with null, if no E2EManager is registered.
      return lookupAndCreate(query, false);
	}

	public static Mo getSubnetworkManager()
	{
      MOID query = new MOID(null, "SubnetworkManager", null);
      return lookupAndCreate(query, false);
	}

   @Deprecated
	public static Mo getOldXcFabric(MOID neMoid)
	{
      Mo result = null;
		if (neMoid != null)
		{
			RID rid = neMoid.getResourceId();
			MOID query = new MOID(null, "xcFabric", rid);
			// Queries directly and skips the cache used by getXcFabric.
			MOID match = queryOne(query);
         result = createProxy(match);
		}
		return result;
	}
   public static Mo getXcFabric(MOID neMoid)
   {
      Mo result = null;
      if (neMoid != null)
      {
         RID rid = neMoid.getResourceId();
         MOID query = new MOID(null, "newXcFabric", rid);
         result = lookupAndCreate(query, false);
      }
      return result;
   }

	public static Mo getDevice(MOID neMoid)
	{
      Mo result = null;
		if (neMoid != null)
		{
			RID rid = neMoid.getResourceId();
			// Matches by class first and falls back to the "device" object id in the same
			// resource.
			MOID query = new MOID("no.dravivio.im.tech.device.Device", null, rid);
			MOID match = queryOne(query);
			if (match == null)
			{
            // Falls back to any MBean named "device" in the same resource.
            query = new MOID(null, "device", rid);
            match = queryOne(query);
			}
         result = createProxy(match);
		}
		return result;
	}

	public static Mo getShelf(MOID neMoid)
	{
      Mo result = null;
		if (neMoid != null)
		{
			RID rid = neMoid.getResourceId();
			// Not cached, so every call queries the server again.
			MOID query = new MOID("no.dravivio.im.tech.shelf.Shelf", null, rid);
			MOID match = queryOne(query);
         result = createProxy(match);
		}
		return result;
	}

	public static Mo getSdhStructureManager(MOID neMoid)
	{
      Mo result = null;
		if (neMoid != null)
		{
			RID rid = neMoid.getResourceId();
			MOID query = new MOID(null, "sdhStructureManager", rid);
         result = lookupAndCreate(query, false);
		}
		return result;
	}

	public static Mo getPmDataCollector(MOID neMoid)
	{
		Mo result = null;
		if (neMoid != null)
		{
			RID rid = neMoid.getResourceId();
			result = getPmDataCollector(rid);
		}
		return result;
	}

	public static Mo getPmDataCollector(RID rid)
	{
		Mo result = null;
		if (rid != null)
		{
			MOID query = new MOID(null, "pmDataCollector", rid);
			// Not cached: each call queries and builds a new proxy.
			MOID match = queryOne(query);
         result = createProxy(match);
		}
		return result;
	}

	/*
	 * Returns the swDownload MOID of a device
	 * @param neMoid in a NE context
	 * @return the MOID referenced by the device's SwDownload attribute, or null
	 */
	public static MOID getSwDownload(MOID neMoid)
	{
		MOID result = null;
		if (neMoid != null)
		{
			RID rid = neMoid.getResourceId();
			MOID query = new MOID(null, "device", rid);
			// The device is found by object id only, with no class fallback as in getDevice.
			MOID deviceMoid = queryOne(query);

			String swDownloadAtt = "SwDownload";

			ManagementServer ms = getMS();
			try
			{
				AttRef swDownload = (AttRef) ms.getAttribute(deviceMoid, swDownloadAtt);
				result = swDownload.getMoid();
			}
			catch (OperationException e)
			{
				// A failed read is logged and the method returns null.
				log.error(e);
			}
			catch (MBeanException e)
			{
				log.error(e);
			}

		}
		return result;
	}


	public static Mo getBridge(MOID neMoid)
	{
      Mo result = null;
		if (neMoid != null)
		{
			RID rid = neMoid.getResourceId();
			// Unlike getDevice, the object-id query comes first and the class query is the
			// fallback.
			MOID query = new MOID(null, "bridge", rid);
			MOID match = queryOne(query);
			if (match == null)
			{
				query = new MOID("no.dravivio.im.tech.bridge.Bridge", null, rid);
				match = queryOne(query);
			}
         result = createProxy(match);
		}
		return result;
	}

	public static Mo getBulkTransfer(MOID neMoid)
	{
      Mo result = null;
		if (neMoid != null)
		{
			RID rid = neMoid.getResourceId();
			// Tries the object id "bulkXfer:1" before falling back to the BulkTransfer class.
			MOID query = new MOID(null, "bulkXfer:1", rid);
			MOID match = queryOne(query);
			if (match == null)
			{
				query = new MOID("no.dravivio.im.common.bulk.BulkTransfer", null, rid);
				match = queryOne(query);
			}
         result = createProxy(match);
		}
		return result;
	}

	public static MOIDList getDomains()
	{
		// A null object id and null resource match every Domain MBean on the server.
		MOID dm = new MOID(Domain.class.getName(), null, (RID)null);
		return query(dm);
	}

	public static MOID getDomainFor(MOID moid) {
		MOID result = null;

		// Check if the moid we are searching the domain for is a domain
      String moidClass = moid.getClassname();
      // A Domain or UnmanagedDomain MOID is its own domain. Anything else is mapped to its NE root
      // first.
      if (!moidClass.equals(Domain.class.getName()) &&
          !moidClass.equals(UnmanagedDomain.class.getName())) {
         MOID neMoid = getNeMoid(moid);
         if (neMoid != null) {
            try {
               MBeanContainer cont = (MBeanContainer)ServiceLocator.getInstance().lookup("MBeanContainer", false);
               ManagedResource mr = cont.getMResource(new RID("DBResource"));
               RelationServiceDB reldb = mr.getRelationDB();
               // Finds the MBeans related to the NE root, which plays the "child" role opposite a
               // "parent", in the relation database of DBResource.
               RelationResult[] rels = reldb.getReferencedMBeans(null, "child", neMoid, "parent", null);
               for (int i=0; i<rels.length; i++) {
                  RelationResult result2 = rels[i];
                  MOID parent = result2.getMOID();
                  String parentClass = parent.getClassname();
                  // The first parent that is a Domain or UnmanagedDomain wins. Other parent types
                  // are skipped, and if none matches the result stays null.
                  if (parentClass.equals(Domain.class.getName()) ||
                      parentClass.equals(UnmanagedDomain.class.getName())) {
                     result = parent;
                     break;
                  }
               }
            } catch (RelationNotFoundException e) {
               // A missing relation is logged and gives null rather than an exception.
               log.error("Failed looking up domain for " + moid, e);
            }
         }
      } else {
         result = moid;
      }
		return result;
	}

	public static String getDomainNameFor(MOID moid) {
	   String result = null;
	   MOID domain = getDomainFor(moid);
	   if (domain != null) {
	      // The domain's object id is turned into a display name by Domain.getManagedName.
	      result = domain.getObjectId().getId();
	      result = Domain.getManagedName(result);
	   }
	   return result;
	}

	public static MOIDList getNEs(MOID domainMOID) {
	   MOIDList list = new MOIDList();
	   // An empty list, not null, is returned when no proxy can be made, for example for a null
	   // MOID.
	   DomainMBean bean = (DomainMBean)createProxy(domainMOID);
	   if (bean != null) {
	     list = bean.listNEs();
	   }
	   return list;
	}

	public static MOIDList getNeRoots()
	{
		// A null resource matches the "eqroot" MBean of every resource, one per managed element.
		MOID query = new MOID(null, "eqroot", null);
		return query(query);
	}

	public static MOID getNeMoid(RID rid)
	{
		MOID query = new MOID(null, "eqroot", rid);
		return queryOne(query);
	}

	public static MOID getNeMoid(MOID moid)
	{
		// A null input is returned unchanged. Otherwise the input is replaced by the "eqroot" of
		// its resource, which is null if that resource has none.
		MOID result = moid;
		if (result != null)
		{
         MOID query = new MOID(null, "eqroot", moid.getResourceId());
         result = queryOne(query);
		}
		return result;
	}

  public static boolean isManaged(MOID moid)
  {
    MOID eqRoot = getNeMoid(moid);
    // A MOID counts as managed only when its resource has an "eqroot" MBean.
    return eqRoot != null;
  }


	public static NotificationHandler getClientSideNotificationHandler()
	{
		ServiceLocator locator = ServiceLocator.getInstance();
		return (NotificationHandler)locator.lookup("ClientNotificationHandler", true);
	}

	public static ManagementServer getMS()
	{
		// Looked up on the first call and then served from the static field.
		if (serv == null)
		{
			ServiceLocator sl = ServiceLocator.getInstance();
			serv = (ManagementServer) sl.lookup("ManagementServer", true);
		}
		return serv;
	}

	public static RelationService getRS()
	{
		if (rs == null)
		{
			ServiceLocator sl = ServiceLocator.getInstance();
			rs = (RelationService)sl.lookup("RelationService", true);
		}
		return rs;
	}

   public static String getNeLabel(MOID moid)
   {
   	MOID neMoid = getNeMoid(moid);
   	String label;
   	if (neMoid != null)
   	{
   		 try
			{
				// Prefers the NE's "Label" attribute. A failed read falls back to the resource id
				// text.
				label = (String)getMS().getAttribute(neMoid, "Label");
			}
			catch (OperationException e)
			{
				label = neMoid.getResourceId().getId();
			}
			catch (MBeanException e)
			{
				label = neMoid.getResourceId().getId();
			}
   	}
   	else
   	{
   		// With no NE root, the label is the resource id of the given MOID.
   		label = moid.getResourceId().getId();
   	}
   	return label;
   }

	public static MOID queryOne(MOID query)
	{
		ManagementServer mgtService = getMS();
		MOIDList list = mgtService.queryMBeans(query);
		MOID result = null;
		if (!list.isEmpty())
		{
			// Only the first match is used, in whatever order the server lists them. Null means no
			// match.
			result = list.getMOID(0);
		}
		return result;
	}

   public static MOID queryOne(String classname, RID rid)
   {
      MOID query = new MOID(classname, null, rid);
      return queryOne(query);
   }

	public static MOIDList query(MOID query)
	{
		ManagementServer mgtService = getMS();
      return mgtService.queryMBeans(query);
	}


	/**
    * Creates a MBeanProxy.
    * @param moid MOID of the MBean to be created.
    * @return MBeanProxy.
    */
	public static Mo createProxy(MOID moid)
	{
      Mo proxy = null;
		// A null MOID gives null without calling the server, so queryOne results can be passed
		// straight in.
		if (moid != null)
		{
			ManagementServer mgtService = getMS();
			try
				{
            proxy = MBeanProxy.createInstance(moid, mgtService);
			}
			catch (ClassNotFoundException e)
			{
            // An unknown proxy class is logged and gives null.
            log.error("Failed creating proxy for " + moid, e);
				}
		}
		return proxy;
	}


   public static int getSlot(MOID moid)
   {
      // Stays -1 when the object id cannot be split or the slot text is not an integer, because
      // every exception is swallowed.
      int slot = -1;
      try
      {
         String oid = moid.getObjectId().getId();
         String idx = StringUtil.substringFrom(oid, ':', 1);
         String slotStr = StringUtil.substring(idx, '.', 1);
         slot = Integer.parseInt(slotStr);
      }
      catch (java.lang.NumberFormatException nfe) { }
      catch (Exception e) { }


      return slot;
   }

   public static int getPort(MOID moid)
   {
      // Stays -1 on any failure to extract or parse the port, as in getSlot.
      int port = -1;
      try
      {
         String oid = moid.getObjectId().getId();
         String idx = StringUtil.substringFrom(oid, ':', 1);
         String slotPortStr = StringUtil.substring(idx, '.', 2);
         String portStr = StringUtil.substringFrom(slotPortStr, '.', 1);
         port = Integer.parseInt(portStr);
      }
      catch(java.lang.NumberFormatException nfe) { }
      catch (Exception e) { }


      return port;
   }


   public static AxxMBTableMBean getDiscoveryTable() {
      AxxMBTableMBean entries = null;
      try {
         // Built from a fixed MOID string, and the "Entries" attribute must be a TableRef to the
         // table MBean.
         MOID moid = MOID.createMOID("MOID[no.dravivio.im.discovery.Discovery,Discovery,DBResource]");
         ManagementServer server = getMS();
         TableRef ref = (TableRef)server.getAttribute(moid, "Entries");
         entries = (AxxMBTableMBean)MBeanProxy.createInstance(ref.getMoid(), server);
      }
      catch (Exception e) {
         // Any failure, including a bad cast, is logged and gives null.
         log.error("Could not retrieve discovery table", e);
      }
      return entries;
   }

   public static Mo getSqlGateway()
   {
      // Not cached: each call queries and builds a new proxy.
      return createProxy(queryOne(new MOID(null, "SQLGW", null)));
   }

   public static Mo getNotificationGateway() {
      return createProxy(queryOne(new MOID(null, "NotificationGateway", null)));
   }

   public static Mo getDynamicMoLabelMBean(MOID m) {
      // Scoped to the resource of the given MOID.
      return createProxy(queryOne(new MOID(null, "dynamicMoLabel", m.getResourceId())));
   }

   // Not implemented; always returns MOID.NULL
   public static MOID getPortMoid(int slot, int port, RID rid) {
      return MOID.NULL;
   }

   // Not implemented; always returns MOID.NULL
   public static MOID getSlotMoid(int slot, RID rid) {
      return MOID.NULL;
   }

   public static Mo getFunctionFactoryMBean()
   {
      MOID query = new MOID(null, "FunctionFactory", null);
      // Not waiting, so the alias helpers below can get null if no FunctionFactory is registered.
      return lookupAndCreate(query, false);
   }

   public static MOID getMBeanByAlias(String alias, RID rid) {
      // Looks up the function factory on every call. Use the three-argument form to reuse one.
      return getMBeanByAlias(alias, rid, (FunctionFactoryMBean)getFunctionFactoryMBean());
   }

   public static final String getConstraintIdByAlias(String alias, RID rid)
   {
      return getConstraintIdByAlias(alias, rid, (FunctionFactoryMBean)getFunctionFactoryMBean());
   }

   public static final String getConstraintIdByAlias(String alias, RID rid, FunctionFactoryMBean funcfac)
   {
      String rc = null;
      try
      {
         ManagementServer server = getMS();
         // The alias is resolved per equipment type of the resource, so one alias can give
         // different constraint ids on different equipment.
         String eqType = server.getEquipmentType(rid);
         rc = (String)funcfac.getValue(alias, eqType);
         // An empty or null result is only logged as a warning and still returned.
         if ((null == rc) || (0 == rc.length())) {
            log.warn("ConstraintAlias '" + alias + "' for resource " + rid.toString() + " resolves to " + rc);
         }
      }
      catch(Exception e)
      {
        // Any exception, including a null factory, gives null after logging.
        log.error("Could not resolve ConstraintAlias: " + alias , e);
      }
      return rc;
   }

   public static MOID getMBeanByAlias(String alias, RID rid, FunctionFactoryMBean funcFactory) {
      MOID moid = null;
      try {
         ManagementServer server = getMS();
         String eqType = server.getEquipmentType(rid);
         // The function factory maps the alias and equipment type to an MBean class name.
         String mBeanClass = (String)funcFactory.getValue(alias, eqType);
         if ((null == mBeanClass) || (0 == mBeanClass.length())) {
            log.warn("MBeanAlias '" + alias + "' for resource " + rid.toString() + " resolves to " + mBeanClass);
         }
         // Built even when the class name is empty or null, so the caller gets a query MOID for
         // the resource with no class set.
         moid = new MOID(mBeanClass, null, rid);
      } catch (Exception e) {
         log.error("Could not resolve MBeanAlias: " + alias, e);
      }
      return moid;
   }
   public static void deleteMO(MOID moid) {
      ManagementServer server = getMS();
      // Passes the delete straight to the server. Cached proxies are only dropped if an
      // ODNotification arrives.
      server.delete(moid);
   }

   public static EquipmentLocatorMBean getEquipmentLocator() {
      // Not cached: each call queries and builds a new proxy, which is null if no EquipmentLocator
      // is registered.
      Mo bean = createProxy(queryOne(new MOID(null, "EquipmentLocator", null)));
      return (EquipmentLocatorMBean)bean;
   }

   public static MOIDList getEquipmentsWithProperty(String property, Object value) {
      EquipmentLocatorMBean bean = getEquipmentLocator();
      // Delegates to the EquipmentLocator, which must exist or this call fails.
      return bean.getEquipments(property, value);
   }
}
