/*
 * Keeps one shared client-side access point to the management server, the relation service, the
 * constraint repository and the notification handler, and wraps them in lookups for MBean proxies,
 * attributes, children, constraints, labels and parent paths. create() builds the single instance,
 * and its constructor runs connect(), which looks up the services and registers the permission
 * receiver and the active-NE listener. Four NeListener lists are served by four notification
 * receivers. Each receiver except the permission one is registered with the handler when its list
 * gets its first listener and removed when the list becomes empty. The current NE lives in Env
 * under the EQUIPMENT.MOID key, and feature checks and labels read it from there. The static
 * system type is worked out lazily from the application profile name and cached in a static field.
 */
package no.dravivio.client.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.fm.FaultManagerMBean;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.client.appl.mgttree.MOIDTreeNode;
import no.dravivio.client.appl.mgttree.ManagementTree;
import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.addressing.MOIDPath;
import no.dravivio.client.gui.table.PropertyConstraint;
import no.dravivio.common.Env;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.OrderedMap;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.config.ContId;
import no.dravivio.common.msg.SystemException;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.ConstraintRepository;
import no.dravivio.common.val.ConstraintRepositoryImpl;
import no.dravivio.coreim.domain.Domain;
import no.dravivio.coreim.domain.DomainMBean;
import no.dravivio.coreim.domain.DomainPermissionNotification;
import no.dravivio.coreim.domain.UnmanagedDomain;
import no.dravivio.im.CraftLoginModule;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.AxxUnit;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.funcfac.FunctionFactoryMBean;
import no.dravivio.mgt.notification.NeMgtNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.OCNotification;
import no.dravivio.mgt.notification.ODNotification;
import no.dravivio.mgt.notification.SingleNotifListener;
import no.dravivio.mgt.notification.filter.MultiTypeFilter;
import no.dravivio.mgt.notification.filter.TypeFilter;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;
import no.dravivio.mgt.relation.RelationResult;
import no.dravivio.mgt.relation.RelationService;
import no.dravivio.mgt.rule.BusinessRuleDefinition;
import no.dravivio.mgt.rule.inf.IBusinessRule;
import no.dravivio.mgt.security.SecurityNotification;
import no.dravivio.mgt.ui.UIAttributeInfo;
import no.dravivio.mgt.ui.UIAttributeInfoSet;
import no.dravivio.mgt.ui.UIClassInfo;
import no.dravivio.mgt.ui.UIClassRepository;

/**
 * Singleton: the constructor is private and create() builds the instance only while none exists;
 * cleanUp() drops the notification receivers and clears the instance so that a later create()
 * builds a fresh one.
 */
public class MgtUtil implements ICleanUp {
    /** The full classname for the management object representing a domain */
    public static final String                DOMAIN_CLASS             = "no.dravivio.coreim.domain.Domain";
    /** The full classname */
    public static final String                AXX10_CLASS              = "no.dravivio.im.AXX10.AXX10";
    /** The full classname */
    public static final String                AXX11_CLASS              = "no.dravivio.im.AXX10.AXX11";

    /**
     * Profile property key passed to the current profile in initSystem.
     */
    private static final String               PROP_SYSTEM_TYPE         = "DesktopService.SystemType";
    private static final String               PROP_CR_DEFAULT          = "ConstraintRepository.Default";

    private static final String               SYSTEM_TYPE_LCT          = "LCT";

    /**
     * Attribute name that getAttributes places first in its result maps, before all other keys,
     * when sorting.
     */
    private static final String               ID                       = "Id";

    /**
     * Separator of dotted attribute paths such as "a.b.c"; split() takes a regular expression, so
     * getMOID escapes it with a backslash, because a bare "." would match every character.
     */
    private static final String               DELIMITER                = ".";

    /** Common instances of different types */
    private static final String               stringType               = new String();
    /**
     * Shared prototype values that getConstraints uses as the constraint object of plain String,
     * Integer, Long and Boolean attributes that have no constraint id.
     */
    private static final Integer              integerType              = new Integer(0);
    private static final Long                 longType                 = new Long(0);
    private static final Boolean              booleanType              = new Boolean(false);
    /**
     * Default child filter for getChildrenAttributes; its single key "*" is passed as the relation
     * name, which is the same value getChildren passes.
     */
    private static final Filter               allChildren              = new Filter(Filter.INCLUDE, new String[] { "*" });

    private static final Logger               log                      = Logger.getLogger(MgtUtil.class);

    /** The singleton instance of this class. */
    private static MgtUtil                    instance                 = null;

    /**
     * Profile name recorded by initSystem; it stays null until one of the static system checks has
     * run.
     */
    private static String                     systemId;

    /** CRAFT system id */
    public static final int                   SYSTEM_CRAFT             = 0;

    /** EM system id */
    public static final int                   SYSTEM_EM                = 1;

    /** NM system id */
    public static final int                   SYSTEM_NM                = 2;

    /** LCT system id */
    public static final int                   SYSTEM_SINGLE_NE_CLIENT_MULTI_NE_SERVER = 3;

    /**
     * Minus one means "not yet classified", so getSystem and the is* checks call initSystem first.
     * A profile name that matches no rule leaves it at minus one, and initSystem then runs again
     * on every call.
     */
    private static int                        system                   = -1;

    /** Fault manager */
    private FaultManagerMBean                 faultManager             = null;
    /** The object in charge of notifications. */
    private NotificationHandler               notificationHandler      = null;
    // Notification filters
    private NotificationFilter                neMgtFilter              = new TypeFilter(NeMgtNotification.TYPE_ID);
    /**
     * The domain and submodule filters both pass object-create and object-delete notifications of
     * any class, so their receivers choose by the source's class name or object id.
     */
    private NotificationFilter                domainFilter             = new MultiTypeFilter(new int[] { OCNotification.TYPE_ID, ODNotification.TYPE_ID });
    private NotificationFilter                subFilter                = new MultiTypeFilter(new int[] { OCNotification.TYPE_ID, ODNotification.TYPE_ID });
    /**
     * Passes security notifications to permissionReceiver, which connect registers for the whole
     * life of the instance.
     */
    private NotificationFilter                permissionFilter         = new TypeFilter(SecurityNotification.TYPE_ID);

    /**
     * Stays null until connect succeeds; the proxy and attribute lookups call connect again while
     * it is null.
     */
    private ManagementServer                  mgtService               = null;

    private RelationService                   relService               = null;

    private ServiceLocator                    sLocator                 = null;

    private ConstraintRepository              constrService            = null;

    /**
     * Receives NE add and remove events from neMgtReceiver and from the NE parts of permission
     * notifications; connect puts activeNEListener in this list first.
     */
    private ArrayList<NeListener>             neListeners              = new ArrayList<NeListener>();

    /**
     * Listeners for submodule creation and deletion; subReceiver is registered only while this
     * list is non-empty.
     */
    private ArrayList<NeListener>             subListeners             = new ArrayList<NeListener>();

    /**
     * Listeners for domain creation and deletion and for domain permission changes; domainReceiver
     * is registered only while this list is non-empty.
     */
    private ArrayList<NeListener>             domainListeners          = new ArrayList<NeListener>();

    private UIClassRepository                 uiClassRepository        = null;

    /**
     * Turns NE management notifications into addNe and removeNe calls on every NE listener, chosen
     * by the management notification type.
     */
    private NotificationListener              neMgtReceiver            = new SingleNotifListener() {
                                                                           public void handleNotification(
                                                                                   Notification notification,
                                                                                   Object handback) {
                                                                               // The filter registered with this receiver passes
                                                                               // only NeMgtNotification.TYPE_ID, and this cast
                                                                               // relies on that.
                                                                               NeMgtNotification mgtNotif = (NeMgtNotification) notification;

                                                                               // Default subject of the event; types 10 and 11
                                                                               // replace it with the notification source before
                                                                               // falling through.
                                                                               MOID moid = mgtNotif.getMeMoid();
                                                                               int notifType = mgtNotif
                                                                                       .getMgtNotifType();
                                                                               NeListener eListener = null;
                                                                               // The listener count is read once, before the
                                                                               // switch, and every loop below uses that count.
                                                                               int num = neListeners.size();

                                                                               // Only types 6, 7, 10 and 11 lead to calls; any
                                                                               // other management type is ignored.
                                                                               switch (notifType) {
                                                                               // Type 10 takes the MOID from the source and then
                                                                               // runs the type 6 add path with it.
                                                                               case 10:
                                                                                   moid = (MOID) mgtNotif
                                                                                           .getSource();
                                                                                   /* No break */
                                                                               case 6:
                                                                                   if (log.isDebugEnabled()) {
                                                                                       log
                                                                                               .debug("Ne added: "
                                                                                                       + moid
                                                                                                               .getResourceId());
                                                                                   }
                                                                                   // Listeners are called in the order in which they
                                                                                   // were added.
                                                                                   for (int i = 0; i < num; i++) {
                                                                                       eListener = neListeners
                                                                                               .get(i);
                                                                                       eListener
                                                                                               .addNe(moid);
                                                                                   }
                                                                                   break;
                                                                               // Type 11 takes the MOID from the source and then
                                                                               // runs the type 7 removal path with it, so it
                                                                               // mirrors type 10.
                                                                               case 11:
                                                                                   moid = (MOID) mgtNotif
                                                                                           .getSource();
                                                                                   /* No break */
                                                                               case 7:
                                                                                   if (log.isDebugEnabled()) {
                                                                                       log
                                                                                               .debug("Ne removed: "
                                                                                                       + moid
                                                                                                               .getResourceId());
                                                                                   }
                                                                                   for (int i = 0; i < num; i++) {
                                                                                       eListener = neListeners
                                                                                               .get(i);
                                                                                       eListener
                                                                                               .removeNe(moid);
                                                                                   }
                                                                                   break;
                                                                               }
                                                                           }
                                                                       };

    /**
     * Applies permission changes: added and removed domains go to the domain listeners, and added
     * and removed NEs go to the NE listeners, each group with additions before removals.
     */
    private NotificationListener              permissionReceiver       = new SingleNotifListener() {
                                                                           public void handleNotification(
                                                                                   Notification notification,
                                                                                   Object handback) {
                                                                               // Other security notifications that pass the filter
                                                                               // are ignored.
                                                                               if (notification instanceof DomainPermissionNotification) {
                                                                                   DomainPermissionNotification dpn = (DomainPermissionNotification) notification;
                                                                                   NeListener dListener;
                                                                                   Collection<MOID> c;
                                                                                   Iterator<MOID> i;
                                                                                   MOID moid;
                                                                                   int dnum = domainListeners
                                                                                           .size();

                                                                                   // The domain part is skipped entirely when no domain
                                                                                   // listener exists, so those collections are not read
                                                                                   // at all in that case.
                                                                                   if (dnum > 0) {
                                                                                       c = dpn
                                                                                               .getAddedDomains();
                                                                                       i = c.iterator();
                                                                                       while (i.hasNext()) {
                                                                                           moid = i.next();
                                                                                           if (log
                                                                                                   .isDebugEnabled()) {
                                                                                               log
                                                                                                       .debug("Domain permission added: "
                                                                                                               + moid
                                                                                                                       .getObjectId());
                                                                                           }
                                                                                           // Each added domain is announced to every domain
                                                                                           // listener before the next domain is taken from the
                                                                                           // collection.
                                                                                           for (int j = 0; j < dnum; j++) {
                                                                                               dListener = domainListeners
                                                                                                       .get(j);
                                                                                               dListener
                                                                                                       .addNe(moid);
                                                                                           }
                                                                                       }

                                                                                       // Removals are sent only after all additions from
                                                                                       // the same notification have been sent.
                                                                                       Iterator<MOID> removedIter;
                                                                                       c = dpn
                                                                                               .getRemovedDomains();
                                                                                       removedIter = c.iterator();
                                                                                       while (removedIter
                                                                                               .hasNext()) {
                                                                                           moid = removedIter
                                                                                                   .next();
                                                                                           if (log
                                                                                                   .isDebugEnabled()) {
                                                                                               log
                                                                                                       .debug("Domain permission removed: "
                                                                                                               + moid
                                                                                                                       .getObjectId());
                                                                                           }
                                                                                           for (int j = 0; j < dnum; j++) {
                                                                                               dListener = domainListeners
                                                                                                       .get(j);
                                                                                               dListener
                                                                                                       .removeNe(moid);
                                                                                           }
                                                                                       }
                                                                                   }

                                                                                   // The NE part does not depend on the domain part and
                                                                                   // runs even when no domain listener exists.
                                                                                   NeListener nListener;
                                                                                   int nnum = neListeners
                                                                                           .size();
                                                                                   // activeNEListener sits in this list after connect,
                                                                                   // so this branch runs whenever connect has succeeded
                                                                                   // and that listener has not been removed.
                                                                                   if (nnum > 0) {
                                                                                       c = dpn
                                                                                               .getAddedNes();
                                                                                       i = c.iterator();
                                                                                       while (i.hasNext()) {
                                                                                           moid = i.next();
                                                                                           if (log
                                                                                                   .isDebugEnabled()) {
                                                                                               log
                                                                                                       .debug("Ne permission added: "
                                                                                                               + moid
                                                                                                                       .getResourceId());
                                                                                           }
                                                                                           for (int j = 0; j < nnum; j++) {
                                                                                               nListener = neListeners
                                                                                                       .get(j);
                                                                                               nListener
                                                                                                       .addNe(moid);
                                                                                           }
                                                                                       }

                                                                                       // NE removals reach activeNEListener too, which
                                                                                       // clears the current NE when the removed NE is the
                                                                                       // current one.
                                                                                       Iterator<MOID> removedIter;
                                                                                       c = dpn
                                                                                               .getRemovedNes();
                                                                                       removedIter = c.iterator();
                                                                                       while (removedIter
                                                                                               .hasNext()) {
                                                                                           moid = removedIter
                                                                                                   .next();
                                                                                           if (log
                                                                                                   .isDebugEnabled()) {
                                                                                               log
                                                                                                       .debug("Ne permission removed: "
                                                                                                               + moid
                                                                                                                       .getResourceId());
                                                                                           }
                                                                                           for (int j = 0; j < nnum; j++) {
                                                                                               nListener = neListeners
                                                                                                       .get(j);
                                                                                               nListener
                                                                                                       .removeNe(moid);
                                                                                           }
                                                                                       }
                                                                                   }
                                                                               }
                                                                           }
                                                                       };

    /** Forwards domain add/remove notifications to the domain listeners */
    private NotificationListener              domainReceiver           = new SingleNotifListener() {
                                                                           // Forwards creation and deletion of domain objects
                                                                           // to the domain listeners; events for every other
                                                                           // class are ignored.
                                                                           public void handleNotification(
                                                                                   Notification notification,
                                                                                   Object handback) {
                                                                               int type = notification
                                                                                       .getTypeId();
                                                                               NeListener eListener = null;
                                                                               int num = domainListeners
                                                                                       .size();
                                                                               // The source is taken to be a MOID; a null source is
                                                                               // skipped by the check below.
                                                                               MOID moid = (MOID) notification
                                                                                       .getSource();

                                                                               // Only exact matches of the full Domain class name
                                                                               // count.
                                                                               if ((moid != null)
                                                                                       && (moid.getClassname()
                                                                                               .equals(DOMAIN_CLASS))) {
                                                                                   // A delete event becomes removeNe and a create event
                                                                                   // becomes addNe; no other type can pass the filter.
                                                                                   if (type == ODNotification.TYPE_ID) {
                                                                                       log.debug("Domain removed: "
                                                                                               + moid.getObjectId());
                                                                                       for (int i = 0; i < num; i++) {
                                                                                           eListener = domainListeners
                                                                                                   .get(i);
                                                                                           eListener
                                                                                                   .removeNe(moid);
                                                                                       }
                                                                                   } else if (type == OCNotification.TYPE_ID) {
                                                                                       log.debug("Domain added: "
                                                                                               + moid.getObjectId());
                                                                                       for (int i = 0; i < num; i++) {
                                                                                           eListener = domainListeners
                                                                                                   .get(i);
                                                                                           eListener
                                                                                                   .addNe(moid);
                                                                                       }
                                                                                   }
                                                                               }
                                                                           }
                                                                       };

    /** Forwards submodule add/remove notifications to the submodule listeners */
    private NotificationListener              subReceiver              = new SingleNotifListener() {
                                                                           // Forwards creation and deletion of submodule
                                                                           // objects to the submodule listeners.
                                                                           public void handleNotification(
                                                                                   Notification notification,
                                                                                   Object handback) {
                                                                               int type = notification
                                                                                       .getTypeId();
                                                                               NeListener eListener = null;
                                                                               int num = subListeners
                                                                                       .size();
                                                                               MOID moid = (MOID) notification
                                                                                       .getSource();

                                                                               // A source counts as a submodule when its class is
                                                                               // AXX10 or AXX11, or when its object id starts with
                                                                               // "remModule:", whatever its class.
                                                                               if ((moid != null)
                                                                                       && (moid.getClassname()
                                                                                               .equals(AXX10_CLASS)
                                                                                               || moid.getClassname()
                                                                                                       .equals(AXX11_CLASS) || moid
                                                                                               .getObjectId()
                                                                                               .getId()
                                                                                               .startsWith("remModule:"))) {
                                                                                   // The handling follows domainReceiver: delete
                                                                                   // becomes removeNe and create becomes addNe.
                                                                                   if (type == ODNotification.TYPE_ID) {
                                                                                       log.debug("Sub removed: "
                                                                                               + moid
                                                                                                       .getObjectId()
                                                                                               + "-"
                                                                                               + moid.getResourceId());
                                                                                       for (int i = 0; i < num; i++) {
                                                                                           eListener = subListeners
                                                                                                   .get(i);
                                                                                           eListener
                                                                                                   .removeNe(moid);
                                                                                       }
                                                                                   } else if (type == OCNotification.TYPE_ID) {
                                                                                       log.debug("Sub added: "
                                                                                               + moid
                                                                                                       .getObjectId()
                                                                                               + "-"
                                                                                               + moid.getResourceId());
                                                                                       for (int i = 0; i < num; i++) {
                                                                                           eListener = subListeners
                                                                                                   .get(i);
                                                                                           eListener
                                                                                                   .addNe(moid);
                                                                                       }
                                                                                   }
                                                                               }
                                                                           }
                                                                       };

    /**
     * Singleton constructor.
     */
    private MgtUtil() {
        // Set before connect so that getInstance already returns this object while connect and the
        // two create calls below run.
        instance = this;
        connect();
        StateListenerManager.create();
        SysMgtUtil.create();
    }

    /**
     * Removes all four receivers whatever their current state, then cleans up the state listener
     * manager and clears the singleton; the listener lists are not emptied and go away with the
     * object.
     */
    public void cleanUp() {
        if (notificationHandler != null) {
            notificationHandler.removeNotificationListener(neMgtReceiver);
            notificationHandler.removeNotificationListener(domainReceiver);
            notificationHandler.removeNotificationListener(subReceiver);
            notificationHandler.removeNotificationListener(permissionReceiver);
        }
        StateListenerManager.getInstance().cleanUp();
        instance = null;
    }

    /**
     * Builds the singleton only when none exists, so repeated calls keep the first instance until
     * cleanUp.
     */
    public static void create() {
        if (instance == null) {
            new MgtUtil();
        }
    }

    /**
     * Returns null before create() and after cleanUp(); callers inside this class such as
     * getConstraints and getDomainFor depend on it being set.
     */
    public static MgtUtil getInstance() {
        return instance;
    }

    /**
     * Does nothing once mgtService is set. Otherwise it looks up the services, then registers the
     * permission receiver and adds activeNEListener, and addNeListener then registers
     * neMgtReceiver because the list is still empty. The handler must therefore be fetched before
     * those registrations.
     */
    private void connect() {
        if (mgtService == null) {
            // Service names come from Env, and the literal defaults apply when no entry exists.
            String mgt = Env.getInstance().getString("resources.ManagementServer", "ManagementServer");
            String rel = Env.getInstance().getString("resources.RelationService", "RelationService");
            Env.getInstance().getString("resources.ConfigManager", "ConfigManager");

            sLocator = ServiceLocator.getInstance();
            mgtService = (ManagementServer) sLocator.lookup(mgt, true);
            relService = (RelationService) sLocator.lookup(rel, true);
            constrService = ConstraintRepositoryImpl.getInstance();
            notificationHandler = BSLookup.getClientSideNotificationHandler();
            faultManager = BSLookup.getFaultManager();
            notificationHandler.addNotificationListener(permissionReceiver, permissionFilter, null);
            addNeListener(activeNEListener);
            uiClassRepository = UIClassRepository.getInstance();

            // Only in the LCT system type: the NE whose address matches SINGLE_NE_IP in Env is
            // located and passed, with a fixed root MOID, to CraftLoginModule.
            if (getSystem() == SYSTEM_SINGLE_NE_CLIENT_MULTI_NE_SERVER) {
                String ip = (String) Env.getInstance().getObject("SINGLE_NE_IP");
                if (ip != null) {
                    MOID rootMoid = new MOID("no.dravivio.im.AXXTMN", "tmn", new RID("DBResource"));
                    // May be null when no NE root matches the address.
                    MOID eqMoid = getMOIDWithIP(ip);
                    CraftLoginModule.initEnvParameters(mgtService, rootMoid, eqMoid, ip);
                }
            }
        }
    }

    /**
     * Returns the MOID of the first instance of the class; a missing instance surfaces as the
     * ClassNotFoundException from getMBeanProxy.
     */
    public MOID getMOID(String className) throws ClassNotFoundException {
        return getMBeanProxy(className).getId();
    }

    /**
     * Queries with a MOID that holds only the class name and builds a proxy for the first match.
     * An empty or null result throws ClassNotFoundException.
     */
    public Mo getMBeanProxy(String className) throws ClassNotFoundException {
        if (mgtService == null) {
            connect();
        }
        MOID moid = new MOID(className, null, (RID) null);
        MOIDList list = mgtService.queryMBeans(moid);

        if (list != null && list.size() > 0) {
            return MBeanProxy.createInstance(list.getMOID(0), mgtService);
        } else {
            throw new ClassNotFoundException("No instance found!");
        }
    }

    /**
     * A MOID with class, object id and resource id all set is used as it is, without a query. If
     * any part is missing, the first match of a query replaces it, and null is returned when
     * nothing matches, instead of throwing.
     */
    public Mo getMBeanProxy(MOID moid) throws ClassNotFoundException {
        if (mgtService == null) {
            connect();
        }
        if (moid.getClassname() == null || moid.getObjectId() == null || moid.getResourceId() == null) {
            MOIDList list = mgtService.queryMBeans(moid);
            moid = (list != null && list.size() > 0) ? list.getMOID(0) : null;
        }
        if (moid != null) {
            return MBeanProxy.createInstance(moid, mgtService);
        } else {
            return null;
        }
    }

    /**
     * Same as the class lookup, but the query MOID holds only the object id; the first match wins.
     */
    public Mo getMBeanProxyOID(String oid) throws ClassNotFoundException {
        if (mgtService == null) {
            connect();
        }
        MOID moid = new MOID(null, oid, (RID) null);
        MOIDList list = mgtService.queryMBeans(moid);
        if (list == null || list.size() == 0) {
            throw new ClassNotFoundException("No instance found!");
        }
        return MBeanProxy.createInstance(list.getMOID(0), mgtService);
    }

    /**
     * Walks every segment of a dotted name except the last and returns the MOID that should hold
     * that last segment. Example: for "port.config.speed" it reads "port" on moid and follows it
     * if it is an AttRef, then reads "config" on the result and follows that; "speed" is never
     * read. A null value returns null, and a non-reference value leaves moid as it was for the
     * next step.
     */
    public MOID getMOID(MOID moid, String name) throws Exception {
        // Traverse structure for all but last if necessary
        if (name.indexOf(DELIMITER) != -1) {
            // The backslash makes split treat the delimiter as a literal dot and not as the
            // regular expression "any character".
            String[] tokens = name.split("\\" + DELIMITER);
            for (int i = 0; i < tokens.length - 1; i++) {
                name = tokens[i];
                Object value = mgtService.getAttribute(moid, name);
                if (value == null) {
                    return null;
                }
                if (value instanceof AttRef) {
                    moid = ((AttRef) value).getMoid();
                }
            }
        }
        return moid;
    }

    /**
     * Get all referenced MBeans.
     * @param moid Management object
     * @param type Type of object (null if any)
     * @return Object instance MOID (null if not found)
     * @throws Exception Unable to get children
     */
    public MOID[] getChildren(MOID moid, String type) throws Exception {
        if (isTable(moid)) {
            AxxMBTableMBean tableBean = (AxxMBTableMBean) MBeanProxy.createInstance(moid, mgtService);
            if (tableBean != null) {
                return tableBean.getRows();
            }
        } else {
            // The first argument "*" is passed as the relation name, the same value allChildren
            // uses.
            RelationResult res[] = relService.getReferencedMBeans("*", "parent", moid, "child", type);
            if (res != null) {
                MOID[] rows = new MOID[res.length];
                for (int i = 0; i < res.length; i++) {
                    rows[i] = res[i].getMOID();
                }
                return rows;
            }
        }
        return null;
    }

    /**
     * Get all referenced MBeans.
     * @param moid Management object
     * @return Object instance MOID (null if not found)
     * @throws Exception Unable to get children
     */
    public MOID[] getChildren(MOID moid) throws Exception {
        // "*" as the type passes children of any type through to the relation query.
        return getChildren(moid, "*");
    }

    /**
     * Convenience method for retrieving the attributes of one or all of the children of a given MOID
     * @param parent Parent MOID
     * @param childFilter Filter used to remove unwanted "child" objects (may be null)
     * @param attribFilter Filter used to remove unwanted attributes (may be null)
     * @return The attributes of the child instances, or null if no children
     * @throws Exception If error occurred
     */
    public Map<String, Object> getChildrenAttributes(MOID parent, Filter childFilter, Filter attribFilter)
            throws Exception {
        OrderedMap map = new OrderedMap();

        // A null child filter falls back to the single "*" key.
        if (childFilter == null) {
            childFilter = allChildren;
        }
        // Table rows are read directly, so childFilter plays no part in this branch; only
        // attribFilter narrows the attributes.
        if (isTable(parent)) {
            AxxMBTableMBean tableBean = (AxxMBTableMBean) MBeanProxy.createInstance(parent, mgtService);
            MOID[] rows = tableBean.getRows();
            if (rows != null) {
                for (int i = 0; i < rows.length; i++) {
                    map.put(getAttributes(rows[i], attribFilter, false), rows[i]);
                }
            }
        } else {
            // Each filter key is used as a relation name, so a filter with two keys costs two
            // relation queries, and their results are appended in key order.
            Iterator<String> iter = childFilter.keySet().iterator();
            while (iter.hasNext()) {
                RelationResult res[] = relService.getReferencedMBeans(iter.next(), "parent", parent, "child", "*");
                MOID moid;

                for (int i = 0; res != null && i < res.length; i++) {
                    moid = res[i].getMOID();
                    map.put(getAttributes(moid, attribFilter, false), moid);
                }
            }
        }

        // An empty map is returned as null, so callers must check for null and not for emptiness.
        if (map.size() == 0) {
            return null;
        } else {
            return map;
        }
    }

    /**
     * Convenience method for retrieving the attributes of one or all of the children of a given MOID
     * @param parent Parent MOID
     * @return The attributes of the child instances, or null if no children
     * @throws Exception If error occurred
     */
    public Map<String, Object> getChildrenAttributes(MOID parent) throws Exception {
        return getChildrenAttributes(parent, null, null);
    }

    /**
     * Resolves a dotted name through getMOID and then reads only the last segment. Example:
     * "port.speed" reads "port" on moid to find the holder and then reads "speed" on that holder.
     * It returns null when the path breaks on a null value.
     */
    public Object getAttribute(MOID moid, String name) throws Exception {
        if (name.indexOf(DELIMITER) != -1) {
            moid = getMOID(moid, name);
            name = name.substring(name.lastIndexOf(DELIMITER) + 1);
        }
        if (moid != null) {
            return mgtService.getAttribute(moid, name);
        }
        return null;
    }

    /**
     * Get the attributes of a MBean.
     * @param moid MOID
     * @param filter Filter used to remove unwanted attributes (may be null)
     * @param sorted True if the map should be sorted based on attribute names
     * (attributes that are MOIDs are converted to GUIMOIDs)
     * @return Managed object attributes (String -> Object)
     * @throws Exception Unable to get attributes
     */
    public Map<String, Object> getAttributes(MOID moid, Filter filter, boolean sorted) throws Exception {
        if (mgtService == null) {
            connect();
        }
        OrderedMap map = null;
        // A null info leaves map null, and that null is what the method returns.
        MBeanInfo info = mgtService.getMBeanInfo(moid);
        if (info != null) {
            map = new OrderedMap();
            MBeanAttributeInfo[] attr = info.getAttributes();
            boolean valid = true;
            if (attr != null) {
                String names[] = null;

                // A null filter or a NONE filter keeps every name. INCLUDE keeps the names found
                // in the filter and EXCLUDE keeps the others. Example: with attributes Id, Name
                // and Speed, EXCLUDE {Speed} gives Id and Name.
                if (filter != null && filter.getType() != Filter.NONE) {
                    ArrayList<String> tmp = new ArrayList<String>();
                    int type = filter.getType();
                    for (int i = 0; i < attr.length; i++) {
                        String name = attr[i].getName();

                        valid = filter.containsKey(name);
                        if (type == Filter.EXCLUDE) {
                            valid = !valid;
                        }
                        if (valid) {
                            tmp.add(name);
                        }
                    }
                    names = new String[tmp.size()];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = tmp.get(i);
                    }
                } else {
                    names = new String[attr.length];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = attr[i].getName();
                    }
                }
                // When the bulk read fails, every name is read on its own, and a SystemException
                // for one name becomes that name's value. Any other exception from a single read
                // propagates out of the method.
                AttributeList list = new AttributeList();

                try {
                    list = mgtService.getAttributes(moid, names);
                } catch (Exception e) {
                    for (int i = 0; i < names.length; i++) {
                        try {
                            list.add(names[i], mgtService.getAttribute(moid, names[i]));
                        } catch (SystemException sE) {
                            // if permission exception, then we set the exception as the value of the attribute
                            list.add(names[i], sE);
                        }
                    }
                }

                try {
                    // A MOID-valued Id is put first and taken out of the list, so the loop below
                    // does not add it a second time.
                    Object value = list.getValue(ID);
                    if (value instanceof MOID) {
                        map.put(ID, GUIMOID.getInstance((MOID) value));
                        list.removeAttribute(ID);
                    }
                    for (int i = 0; i < list.size(); i++) {
                        Attribute a = list.getAttribute(i);
                        Object key = a.getName();
                        value = a.getValue();
                        // MOID values are wrapped with GUIMOID.getInstance, and all other values
                        // are stored unchanged.
                        if (!(value instanceof MOID)) {
                            map.put(key, value);
                        } else {
                            map.put(key, GUIMOID.getInstance((MOID) value));
                        }
                    }
                } catch (Exception e) {
                    MgtUtil.log.error("Unable to get attributes for MOID " + moid, e);
                }

            }
        }

        // Sorting rebuilds the map in the natural order of its keys, with Id moved to the front
        // when present. Example: keys Speed, Id, Name become Id, Name, Speed.
        if (sorted && map != null) {
            ArrayList list = new ArrayList(map.keySet());
            Collections.sort(list);

            Object id = map.remove(ID);
            OrderedMap newMap = new OrderedMap();
            if (id != null) {
                newMap.put(ID, id);
            }
            for (Object key : list) {
                if (!ID.equals(key)) {
                    newMap.put(key, map.get(key));
                }
            }
            map = newMap;
        }

        return map;
    }

    /**
     * Get the attributes of a MBean.
     * @param moid MOID
     * @param filter Filter used to remove unwanted attributes (may be null)
     * @return Managed object attributes (String -> Object)
     * @throws Exception Unable to get attributes
     */
    public Map<String, Object> getAttributes(MOID moid, Filter filter) throws Exception {
        return getAttributes(moid, filter, false);
    }

    /**
     * Get the attributes of a MBean.
     * @param moid MOID
     * @return Managed object attributes (String -> Object)
     * @throws Exception Unable to get attributes
     */
    public Map<String, Object> getAttributes(MOID moid) throws Exception {
        return getAttributes(moid, null);
    }

    /**
     * Checkes if the provided MOID is a table.
     * @param moid MOID
     * @return true if table, otherwise false
     */
    public boolean isTable(MOID moid) {
        try {
            Class cls = Class.forName(moid.getClassname());
            if (!AxxMBTableMBean.class.isAssignableFrom(cls) && !no.dravivio.mgt.AxxMBTable.class.isAssignableFrom(cls)) {
                return false;
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Checks if the provided MOID is a table.
     * @param moid MOID
     * @return true if table, otherwise false
     */
    public boolean isTable(String moid) {
        // The string is parsed with MOID.createMOID before the same check.
        return isTable(MOID.createMOID(moid));
    }

    /**
     * Add a new instance to a table
     * @param moid Table
     * @param attributes Attributes to set
     * @return MOID for new instance
     * @throws Exception Unable to add instance to table
     */
    public MOID add(MOID moid, Map<String, Object> attributes) throws Exception {
        AttributeList list = mapToAttributeList(attributes);
        if (isTable(moid)) {
            return ((AxxMBTableMBean) MBeanProxy.createInstance(moid, mgtService)).addRow(list);
        } else {
            MgtUtil.log.error("Operation not supported in service");
            return null;
        }
    }

    /**
     * Delete an MBean instance.
     * @param parent MOID to parent table (if any - otherwise null)
     * @param moid MBean MOID
     * @throws Exception Unable to delete instance
     */
    public void delete(MOID parent, MOID moid) throws Exception {
        if (isTable(parent)) {
            ((AxxMBTableMBean) MBeanProxy.createInstance(parent, mgtService)).deleteRow(moid);
        } else {
            delete(moid);
        }
    }

    /**
     * Delete an MBean instance.
     * @param moid MBean MOID
     * @throws Exception Unable to delete instance
     */
    public void delete(MOID moid) throws Exception {
        // Deletes the instance on the management server with no check of its type.
        mgtService.delete(moid);
    }

    /**
     * Set attributes.
     * @param moid MOID
     * @param attributes Map of attributes (String -> Object)
     * @throws Exception Unable to set attributes
     */
    public void setAttributes(MOID moid, Map<String, Object> attributes) throws Exception {
        setAttributes(moid, mapToAttributeList(attributes));
    }

    /**
     * Set attributes.
     * @param moid MOID
     * @param list Attributes
     * @throws Exception Unable to set attributes
     */
    public void setAttributes(MOID moid, AttributeList list) throws Exception {
        // Writes all attributes in one call to the management server.
        mgtService.setAttributes(moid, list);
    }

    /**
     * Uses the same dotted resolution as getAttribute: "port.speed" writes "speed" on the MOID
     * that "port" refers to.
     */
    public void setAttribute(MOID moid, String name, Object value) throws Exception {
        if (name.indexOf(DELIMITER) != -1) {
            moid = getMOID(moid, name);
            name = name.substring(name.lastIndexOf(DELIMITER) + 1);
        }
        mgtService.setAttribute(moid, new Attribute(name, value));
    }

    /**
     * Same as the three-argument form, with no UI attribute info, so no user labels or icons are
     * set.
     */
    public Map<String, PropertyConstraint> getConstraints(RID rid, MBeanAttributeInfo[] attr) {
        return getConstraints(rid, attr, null);
    }

    /**
     * Builds one PropertyConstraint per attribute, keyed by attribute name in the input order. The
     * constraint object is a repository constraint, a shared prototype value or null, and
     * writability, visibility, units, defaults and UI labels are added to it.
     */
    public Map<String, PropertyConstraint> getConstraints(RID rid, MBeanAttributeInfo[] attr, UIAttributeInfoSet uiInfo) {
        Map<String, PropertyConstraint> map = new OrderedMap();
        if (attr != null) {
            // Read once for all attributes; hidden attributes become visible only when the techsup
            // feature is enabled on the current NE.
            final boolean techSup = MgtUtil.getInstance().isFeatureEnabled("techsup");
            for (int i = 0; i < attr.length; i++) {
                String name = attr[i].getName();
                int kind = attr[i].getKind();
                boolean writable = attr[i].isWritable();
                // Kind 2 marks a table attribute and kind 1 a complex one.
                boolean table = (kind == 2);
                boolean creatable = attr[i].isCreateable();
                String type = attr[i].getType();
                AxxUnit unit = attr[i].getUnit();
                Object c = null;
                Object defaultValue = attr[i].getDefaultValue();
                boolean visible = ((!attr[i].isHidden() ? true : techSup));
                boolean complex = (kind == 1);
                final String constId = attr[i].getConstraintId();

                if (type != null) {
                    // A constraint id is looked up only for plain attributes. A resource with a
                    // known equipment type uses a repository keyed by the resource id; otherwise
                    // the default repository from connect is used.
                    if (constId != null && !table && !complex) {
                        // A null rid skips the server call and leads to the default repository.
                        String eqtype = rid == null ? null : mgtService.getEquipmentType(rid);
                        if (eqtype != null) {
                            ConstraintRepository rep = ConstraintRepositoryImpl.getInstance(new ContId(rid.getId()));
                            c = rep.getConstraint(constId);
                        } else {
                            c = constrService.getConstraint(constId);
                        }
                    } else {
                        // Without a usable constraint id the type name picks a shared prototype.
                        // Table and complex attributes get no prototype but are marked writable
                        // whatever their info says.
                        if (type.equals("java.lang.String")) {
                            c = stringType;
                        } else if (type.equals("java.lang.Integer")) {
                            c = integerType;
                        } else if (type.equals("java.lang.Long")) {
                            c = longType;
                        } else if (type.equals("java.lang.Boolean")) {
                            c = booleanType;
                        } else if (table || complex) {
                            writable = true;
                        }
                    }
                }
                // A null type reaches this point with a null constraint object and the writability
                // taken from the info.
                PropertyConstraint pc = new PropertyConstraint(c, type, writable, complex, table, creatable);
                pc.setDescription(attr[i].getDescription());
                pc.setTableHasAdd(attr[i].hasTableAdd());
                pc.setTableHasDelete(attr[i].hasTableDelete());
                if (unit != null) {
                    pc.setUnit(unit);
                }
                if (defaultValue != null) {
                    pc.setDefaultValue(defaultValue);
                }
                // Labels and the icon are copied only when the UI info has an entry for this
                // attribute name.
                if (uiInfo != null && uiInfo.get(name) != null) {
                    UIAttributeInfo ainfo = uiInfo.get(name);
                    if (ainfo != null) {
                        pc.setUserLabel(ainfo.getUserLabel());
                        pc.setShortUserLabel(ainfo.getShortUserLabel());
                        pc.setIcon(ainfo.getImage());
                    }
                }
                pc.setVisible(visible);
                map.put(name, pc);
            }
        }
        return map;
    }

    /**
     * The MOID built here has no resource id, so no NE type is used in the repository lookup.
     */
    public UIAttributeInfoSet getUIAttInfo(String classname, boolean createDefault) {
        return getUIAttInfo(new MOID(classname, null, null), createDefault);
    }

    /**
     * The NE type is looked up only when the MOID has a resource id, and it is passed as the
     * equipment id to the UI class repository. Returns null when the repository is not set or has
     * no class info.
     */
    public UIAttributeInfoSet getUIAttInfo(MOID moid, boolean createDefault) {
        if (uiClassRepository != null) {
            String classname = moid.getClassname();
            String eqId = null;
            if (moid.getResourceId() != null) {
                eqId = getNeType(moid);
            }
            UIClassInfo uiInfo = uiClassRepository.get(classname, eqId, createDefault);
            if (uiInfo != null) {
                return uiInfo.getAttributes();
            }
        }
        return null;
    }

    /**
     * Looks up UI class info by class name only; returns null when the class has no info.
     */
    public String getSplitNames(MOID moid) throws Exception {
        final UIClassInfo uiInfo = uiClassRepository.get(moid.getClassname());
        String splitNames = null;
        if (uiInfo != null) {
            splitNames = uiInfo.getSplitNames();
        }
        return splitNames;
    }

    /**
     * Get the attribute constraints for a given object
     * @param moid MOID
     * @return The constraint instances
     * @throws Exception If unable to get MBean information
     */
    public Map<String, PropertyConstraint> getConstraints(MOID moid) throws Exception {
        Map<String, Object> defaultValues = null;
        if (isTable(moid)) {
            AxxMBTableMBean tableBean = (AxxMBTableMBean) MBeanProxy.createInstance(moid, mgtService);
            moid = new MOID(tableBean.getRowClassname(), null, tableBean.getId().getResourceId());
            defaultValues = tableBean.getDefaultValues();
        }
        // A copy: the info of the repository is shared and immutable.
        MBeanInfo info = (MBeanInfo) mgtService.getMBeanInfo(moid).clone();
        // createDefault is true, so the repository is asked to supply default UI info when none is
        // stored.
        final UIAttributeInfoSet uiInfo = getUIAttInfo(moid, true);
        final MBeanAttributeInfo[] attInfo = info.getAttributes();
        // Table default values overwrite the default values on the copied attribute info objects,
        // and only for names that the table lists.
        if (defaultValues != null && defaultValues.size() > 0) {
            for (int i = 0; i < attInfo.length; i++) {
                if (defaultValues.containsKey(attInfo[i].getName())) {
                    attInfo[i].setDefaultValue(defaultValues.get(attInfo[i].getName()));
                }
            }
        }
        // The resource id of the possibly replaced MOID selects the constraint repository in the
        // three-argument form.
        return getConstraints(moid.getResourceId(), attInfo, uiInfo);
    }

    /**
     * Get the attribute constraints for a given object
     * @param moid MOID
     * @param filter Attribute names used as a filter (if null all are used)
     * @return The constraint instances
     * @throws Exception If unable to get MBean information
     */
    public Filter getConstraints(MOID moid, Filter filter) throws Exception {
        Map<String, PropertyConstraint> map = getConstraints(moid);
        Filter f = new Filter(Filter.INCLUDE, map);
        f.retainAll(filter);
        return f;
    }

    /**
     * Get the attribute constraints for a given object
     * @param className Java class name
     * @return The constraint instances
     * @throws Exception If unable to get MBean information
     */
    public Map<String, PropertyConstraint> getConstraints(String className) throws Exception {
        // A MOID with only the class name set has no resource id, so constraint ids resolve
        // against the default repository.
        return getConstraints(new MOID(className, null, (RID) null));
    }

    /**
     * Get the attribute constraints for a given object
     * @param id Java class name
     * @param ne Related MOID
     * @return The constraint instances
     * @throws Exception If unable to get MBean information
     */
    public Map<String, PropertyConstraint> getConstraints(String id, MOID ne) throws Exception {
        // Combines the class name with the resource id of the related NE, so constraint ids
        // resolve against that NE's repository when its equipment type is known.
        return getConstraints(new MOID(id, null, ne.getResourceId()));
    }

    /**
     * Convenience method for checking if a feature is enabled on the current NE.
     *
     * @param id The ID of the function
     * @return True if the functionality is active, otherwise false
     */
    public boolean isFeatureEnabled(String id) {
        return isFeatureEnabled((MOID) Env.getInstance().getObject("EQUIPMENT.MOID"), id);
    }

    public boolean isFeatureEnabled(MOID eq, String id) {
        return mgtService.isEnabled(eq, id);
    }

    /**
     * The id string is split on commas, and the first enabled id returns true. Example: "a,b" is
     * true when either a or b is enabled. Ids are not trimmed, so a space after a comma stays part
     * of the next id.
     */
    public boolean isAnyFeatureEnabled(MOID eq, String id) {
        final String ids[] = id.split(",");
        for (int i = 0; i < ids.length; i++) {
            if (isFeatureEnabled(eq, ids[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every id must be enabled, and the first disabled one returns false; an empty array returns
     * true.
     */
    public boolean isFeatureEnabled(MOID eq, String[] ids) {
        for (int i = 0; i < ids.length; i++) {
            if (!isFeatureEnabled(eq, ids[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get a branding property value
     * @param propertyName Name of the property
     * @return the value of the property or null if error or if no such property
     */
    public Object getBrandingProperty(String propertyName) {
        try {
            FunctionFactoryMBean ffm = (FunctionFactoryMBean) BSLookup.getFunctionFactoryMBean();
            return ffm.getValue("BRANDING_PROPERTIES", propertyName);
        } catch (Throwable t) {
            Logger.getLogger().error("Unable to get property", t);
        }
        return null;
    }

    /**
     * Get a property value from the given property group
     * @param group Property group name
     * @param propertyName Name of the property
     * @return the value of the property or null if error or if no such property
     */
    public Object getBrandingProperty(String group, String propertyName) {
        // Same as the one-argument form, with the group given by the caller.
        try {
            FunctionFactoryMBean ffm = (FunctionFactoryMBean) BSLookup.getFunctionFactoryMBean();
            return ffm.getValue(group, propertyName);
        } catch (Throwable t) {
            Logger.getLogger().error("Unable to get property", t);
        }
        return null;
    }

    /**
     * Convert map to attribute list
     * @param map Map (String -> Object)
     * @return Attribute list
     */
    public AttributeList mapToAttributeList(Map<String, Object> map) {
        AttributeList list = new AttributeList();
        String key = null;
        Object value = null;

        for (Iterator<String> i = map.keySet().iterator(); i.hasNext();) {
            key = i.next();
            value = map.get(key);

            list.add(new Attribute(key, value));
        }

        return list;
    }

    /**
     * Finds the label code for the MOID's class and NE type, falls back to the default entry, and
     * resolves the code against the MOID context and then the application manager. When the result
     * still holds "[?]", the fblabel code is tried, or else the object id is used. Returns null
     * only for a null MOID.
     */
    public String getLabel(MOID moid) {
        String label = null;
        if (moid != null) {
            final String className = moid.getClassname();
            // Fetched before the class name check and used only when the class entry has no label.
            final Env defaults = (Env) ResourceService.getInstance().getResource("RepositoryObject",
                    "default", null);
            if (className != null) {
                Env e;
                String labelCode;
                final String neType = MgtUtil.getInstance().getNeType(moid);
                e = (Env) ResourceService.getInstance().getResource("RepositoryObject", className, neType);
                labelCode = e.getString("label");

                if (labelCode == null) {
                    labelCode = defaults.getString("label");
                }

                if (labelCode != null) {
                    MOIDContext context = new MOIDContext(moid);
                    label = CommandManager.resolveContext(labelCode, context, false);
                    // The second pass resolves against the application manager whatever is left
                    // unresolved after the MOID context pass.
                    label = CommandManager.resolveContext(label, ApplicationManager.getInstance());
                }

                if (label != null && label.indexOf("[?]") > -1) {
                    labelCode = e.getString("fblabel");
                    if (labelCode != null) {
                        MOIDContext context = new MOIDContext(moid);
                        label = CommandManager.resolveContext(labelCode, context, false);
                        label = CommandManager.resolveContext(label, ApplicationManager.getInstance());
                    } else {
                        // Without a fallback code, the object id replaces a label that could not
                        // be fully resolved.
                        label = moid.getObjectId().toString();
                    }
                }
            }
            // Covers a null class name and a class with no label code at all.
            if (label == null) {
                label = moid.getObjectId().toString();
            }

        }
        return label;
    }

    /**
     * Get the MOID of the ne the provided MOID belongs to (applies to all objects from the
     * equipment group in the MOC).
     * @param moid MOID
     * @return MOID or null if not found/not a ne
     */
    public MOID getNe(MOID moid) {
        final MOIDList list = BSLookup.getNeRoots();
        if (list != null) {
            final RID rid = moid.getResourceId();
            final int num = list.size();
            for (int i = 0; i < num; i++) {
                MOID item = list.getMOID(i);
                RID irid = item.getResourceId();
                if (irid != null && irid.compareTo(rid) == 0) {
                    return item;
                }
            }
        }
        return null;
    }

    public ManagementServer getMgtService() {
        return mgtService;
    }

    public ServiceLocator getServiceLocator() {
        return sLocator;
    }

    public RelationService getRelationService() {
        return relService;
    }

    public ConstraintRepository getConstraintsService() {
        return constrService;
    }

    public NotificationHandler getNotificationHandler() {
        return notificationHandler;
    }

    public FaultManagerMBean getFaultManager() {
        return faultManager;
    }

    /**
     * Add a submodule change listener.
     * @param listener NeListener instance
     */
    public void addSubModuleListener(NeListener listener) {
        if (subListeners.size() == 0) {
            notificationHandler.addNotificationListener(subReceiver, subFilter, null);
        }
        subListeners.add(listener);
    }

    /**
     * Remove a submodule change listener.
     * @param listener NeListener instance
     */
    public void removeSubModuleListener(NeListener listener) {
        // ArrayList.remove drops the first equal occurrence; when the list becomes empty, the
        // receiver is unregistered.
        subListeners.remove(listener);
        if (subListeners.size() == 0) {
            notificationHandler.removeNotificationListener(subReceiver);
        }
    }

    /**
     * Add a NE change listener.
     * @param listener NeListener instance
     */
    public void addNeListener(NeListener listener) {
        // The first listener registers neMgtReceiver; connect makes activeNEListener that first
        // listener.
        if (neListeners.size() == 0) {
            notificationHandler.addNotificationListener(neMgtReceiver, neMgtFilter, null);
        }
        neListeners.add(listener);
    }

    /**
     * Remove a NE change listener.
     * @param listener NeListener instance
     */
    public void removeNeListener(NeListener listener) {
        // Once the list becomes empty, neMgtReceiver is unregistered, even if the removed listener
        // was never in the list.
        neListeners.remove(listener);
        if (neListeners.size() == 0) {
            notificationHandler.removeNotificationListener(neMgtReceiver);
        }
    }

    /**
     * Set the current active NE.
     *
     * @param moid MOID of NE
     * @return True if new (different) NE was set
     */
    public boolean setCurrentNe(MOID moid) {
        MOID last = (MOID) Env.getInstance().getObject("EQUIPMENT.MOID");

        if (last != moid) {
            String eqType = null;

            if (moid != null) {
                // The equipment type is looked up only for a non-null MOID; for null, the type
                // entries are set to null.
                eqType = mgtService.getEquipmentType(moid.getResourceId());
            }

            Env.getInstance().set("EQUIPMENT.TYPE", eqType);
            Env.getInstance().set("EQUIPMENT.MOID", moid);
            Env.getInstance().set("equipment.type", eqType);
            Env.getInstance().set("equipment.moid", moid);

            if (MgtUtil.log.isDebugEnabled()) {
                MgtUtil.log.debug("Current NE: " + moid);
            }
            return true;
        }

        return false;
    }

    /**
     * Get the current type of the provided NE.
     * @param moid MOID for NE
     * @return Equipment type (may be null)
     */
    public String getNeType(MOID moid) {
        // The type is taken from the MOID's resource id, so any object of an NE yields that NE's
        // type.
        return mgtService.getEquipmentType(moid.getResourceId());
    }

    /**
     * Queries with a MOID that holds only the class name.
     */
    public MOIDList getAllMOIDsOfType(String classType) {
        return mgtService.queryMBeans(new MOID(classType, null, null));
    }

    /**
     * Add a Domain change listener.
     * @param listener NeListener instance
     */
    public void addDomainListener(NeListener listener) {
        // The first listener registers domainReceiver with the create and delete filter.
        if (domainListeners.size() == 0) {
            notificationHandler.addNotificationListener(domainReceiver, domainFilter, null);
        }
        domainListeners.add(listener);
    }

    /**
     * Remove a Domain change listener.
     * @param listener NeListener instance
     */
    public void removeDomainListener(NeListener listener) {
        // The receiver is unregistered only when the last domain listener is gone.
        domainListeners.remove(listener);
        if (domainListeners.size() == 0) {
            notificationHandler.removeNotificationListener(domainReceiver);
        }
    }

    /**
     * Every MOID of the Domain class that the management server returns.
     */
    public MOIDList getAllDomains() {
        return getAllMOIDsOfType(DOMAIN_CLASS);
    }

    /**
     * Returns null, after logging, when no proxy can be built for the domain.
     */
    public MOIDList getNeListForDomain(MOID moid) {
        try {
            DomainMBean domain = (DomainMBean) MgtUtil.getInstance().getMBeanProxy(moid);
            return domain.listNEs();
        } catch (ClassNotFoundException e) {
            MgtUtil.log.error("Failed getting Domain MBean!", e);
            return null;
        }
    }

    /**
     * Listener that clears the current NE when the active NE is removed.
     */
    private NeListener activeNEListener = new NeListener() {
                                            public void addNe(MOID ne) {
                                                // Intentional
                                            }

                                            public void removeNe(MOID ne) {
                                                MOID last = (MOID) Env.getInstance().getObject("EQUIPMENT.MOID");
                                                // Clears the current NE only when the removed NE
                                                // equals the one stored in Env; a null stored value
                                                // never matches.
                                                if (ne.equals(last)) {
                                                    MgtUtil.this.setCurrentNe(null);
                                                }
                                            }
                                        };

    /**
     * Only the AXX10 class counts here, unlike subReceiver, which also accepts AXX11 and
     * "remModule:" ids.
     */
    public boolean isSubModule(MOID moid) {
        if (moid != null && moid.getClassname() != null) {
            return AXX10_CLASS.equals(moid.getClassname());
        }
        return false;
    }

    public void unit() {
    }

    /**
     * Classifies the profile name: any name ending in "craft", in any case, is craft, for example
     * "MyCraft", and EMClient, NMClient and LCTClient match exactly. systemId is recorded whatever
     * the result.
     */
    private static void initSystem() {
        ApplicationRunner.getCurrentProfile().getProperty(PROP_SYSTEM_TYPE);
        final String name = systemId = ApplicationRunner.getCurrentProfile().getName();
        if (name.toLowerCase().endsWith("craft")) {
            system = SYSTEM_CRAFT;
        } else if ("EMClient".equals(name)) {
            system = SYSTEM_EM;
        } else if ("NMClient".equals(name)) {
            system = SYSTEM_NM;
        } else if ("LCTClient".equals(name)) {
            system = SYSTEM_SINGLE_NE_CLIENT_MULTI_NE_SERVER;
        }
    }

    /**
     * Classifies on first use; the result is minus one when the profile name matches no rule.
     */
    public static int getSystem() {
        if (system == -1) {
            initSystem();
        }
        return system;
    }

    public static String getSystemId() {
        return systemId;
    }

    /**
     * The LCT system type also counts as craft here.
     */
    public static boolean isCraft() {
        if (system == -1) {
            initSystem();
        }
        return (system == SYSTEM_CRAFT || system == SYSTEM_SINGLE_NE_CLIENT_MULTI_NE_SERVER);
    }

    public static boolean isEM() {
        if (system == -1) {
            initSystem();
        }
        return (system == SYSTEM_EM);
    }

    public static boolean isNM() {
        if (system == -1) {
            initSystem();
        }
        return (system == SYSTEM_NM);
    }

    public static boolean isLCT() {
        if (system == -1) {
            initSystem();
        }
        return (system == SYSTEM_SINGLE_NE_CLIENT_MULTI_NE_SERVER);
    }

    /**
     * A Domain or UnmanagedDomain MOID is returned as it is. Otherwise the method finds the NE
     * root on the same resource and returns the first of that root's relation parents whose class
     * is one of the two domain classes. It returns null when no NE root or no domain parent is
     * found, and any error is logged and also gives null.
     */
    public MOID getDomainFor(MOID moid) {
        MOID result = null;
        final String moidClass = moid.getClassname();
        if (moidClass.equals(Domain.class.getName())
                || moidClass.equals(UnmanagedDomain.class.getName())) {
            result = moid;
        } else {
            final MOID neMoid = MgtUtil.getInstance().getNe(moid);
            if (neMoid != null){
                try {
                    final RelationService service = getInstance().getRelationService();
                    // Null relation and class filters ask for every parent of the NE root; a null
                    // result is caught by the Throwable handler below.
                    final RelationResult[] rels = service.getReferencedMBeans(null, "child", neMoid,
                            "parent", null);
                    for (int i = 0; i < rels.length; i++) {
                        final RelationResult relResult = rels[i];
                        final MOID parent = relResult.getMOID();
                        final String parentClass = parent.getClassname();
                        if (parentClass.equals(Domain.class.getName())
                                || parentClass.equals(UnmanagedDomain.class.getName())) {
                            result = parent;
                            break;
                        }
                    }
                } catch (Throwable t) {
                    log.error("Failed looking up domain for " + moid, t);
                }
            }

        }
        return result;
    }


	public MOIDList getImmediateParents(MOID m) {
        /*
             * Queries parent with AnyElement to enable fast parent query.
             * The result is limited to 5 entries.
			 */

		QueryPathElement paths[] = new QueryPathElement[2];

        /* Query One level up, looking for parent to current mo. 
              * No attribute constraints and any MClass added to query */
        paths[0] = new QueryPathElement(null, "child", "parent", m, null);
        // AnyElement lets the parent be of any class.
        paths[1] = new AnyElement();

		MOIDList ml = MgtUtil.getInstance().getMgtService().queryMBeans(new QueryPath(paths));

		// A null query result becomes an empty list, so callers can iterate without a null check.
		if (ml == null) {
			ml = new MOIDList();
        }

        // Entries are removed from the end, so the first five returned by the query are kept.
        int MAX = 5;
        if (ml.size() > MAX) {
            log.warn("Query for immediate parents resulted in more than " + MAX + " results: " + m
                    + ". Truncating result.");
            while (ml.size() > MAX) {
                ml.remove(ml.size() - 1);
            }
        }

        return ml;
    }

    /**
     * 
     * The main method for getting all ascendants of a MOID. And recursively
     * calls itself until no new parents can be added
     * 
     * @param m
     * @param parents
     * @return MOIDList with all parents for a mo
     */
    private MOIDList _getParents(MOID m, MOIDList parents) {
        MOIDList ml = getImmediateParents(m);

        // Checked after the query, so a call that hits the cap still costs one query.
        if (parents.size() > 100) {
            return null;
        }

        if (ml.size() == 0) {
            return parents;
        }

        Iterator<MOID> iter = ml.iterator();
        while (iter.hasNext()) {
            MOID parent = iter.next();
            parents.add(parent);
            MOIDList ret = _getParents(parent, parents);
            if (ret == null) {
                break;
            }
        }
        return parents;
    }

    /**
     * Starts from an empty list, so the size cap cannot trigger at the top level and the result is
     * never null.
     */
    public MOIDList getParents(MOID m) {
        return _getParents(m, new MOIDList());
    }

    /**
     * Wraps every ancestor from getParents as a GUIMOID in the same depth-first order; the MOID
     * itself is not included.
     */
    public MOIDPath getPath(MOID m) {
        MOIDList list = getParents(m);

        MOIDPath path = new MOIDPath();

        Iterator<MOID> iter = list.iterator();
        while (iter.hasNext()) {
            MOID element = iter.next();
            path.add(GUIMOID.getInstance(element));
        }

        return path;
    }

    /**
     * Build the path from the tree root to the given mo.
     * @param m
     * @return path to mo
     */
    public MOIDPath getPathV2(MOID m) {
        MOIDPath path = new MOIDPath(GUIMOID.getInstance(m));

        MOID queryMoid = m;

        MOIDList ml = null;

        boolean running = true;

        while (running) {
            QueryPathElement paths[] = new QueryPathElement[2];

            /* Query One level up, looking for parent to current mo. No attribute constraints and any MClass added to query */
            paths[0] = new QueryPathElement(null, "child", "parent", queryMoid, null);
            paths[1] = new AnyElement();

			ml = MgtUtil.getInstance().getMgtService().queryMBeans(new QueryPath(paths));

			if (ml != null && ml.size() > 0) {
                // Only the first parent is followed, even when the query returns several.
                queryMoid = (MOID) ml.get(0);
                /* Check if moid is part of path already, then break */
                for (int j = 0; j < path.getSize(); j++) {
                    // A parent already in the path means the relations loop back, so the walk
                    // stops without adding it again.
                    if (path.get(j).equals(queryMoid)) {
                        running = false;
                        break;
                    }
                }
                if (running) {
                    path.addAtStart(GUIMOID.getInstance(queryMoid));
                }
            } else {
                running = false;
            }
        }

        // Fetched before the system type check because both branches may prepend it.
        GUIMOID treeRoot = MgtUtil.getInstance().getManagementTreeRootNode();
        // In craft mode the root is added only when the top of the path is an NE root, which is
        // when getNe of it returns the element itself.
        if (isCraft()) {
			/* Add the tree root when the first element of the path is an NE */
            if (path.get(0) != null && path.get(0).equals(MgtUtil.getInstance().getNe(path.get(0)))) {
                path.addAtStart(treeRoot);
            }
        } else {
            // Outside craft mode the root is added whenever it is not already the first element.
            if(!treeRoot.equals(path.get(0))) {
				/* We add mo above root */
                path.addAtStart(treeRoot);
            }
        }

        return path;
    }

    /**
     * Get root node of ManagementTree
     * @return MOID root node id
     */
    public GUIMOID getManagementTreeRootNode() {
        ManagementTree tree = (ManagementTree) ApplicationManager.getInstance()
                .getApplication(ManagementTree.class);
        return ((MOIDTreeNode) tree.getManagementTreePanel().getModel().getRoot())
                .getMOID();
    }

    /**
     * Get the MOID of a NE with the provided IP.
     * @param ip IP of NE (management or actual)
     * @return MOID (may be null)
     */
    public MOID getMOIDWithIP(String ip) {
        MOID moid = null;
        final MOIDList list = BSLookup.getNeRoots();
        if (list != null) {
            Iterator<MOID> i = list.iterator();
            while (i.hasNext()) {
                MOID m = i.next();
                if (ip.equals(m.getResourceId().toString())) {
                    return m;
                }
                try {
                    String ipRes = (String) getAttribute(m, "CurrentIP");
                    if (ip.equals(ipRes)) {
                        return m;
                    }
                } catch (Exception ex) {
                }
            }
            Iterator<MOID> ipIter = list.iterator();
            while (ipIter.hasNext()) {
                MOID m = ipIter.next();
                try {
                    String ipRes = (String) getAttribute(m, "ManagementIP");
                    if (ip.equals(ipRes)) {
                        return m;
                    }
                } catch (Exception ex) {
                }
            }
        }
        return moid;
    }

    /**
     * Get the class name of a potential table row
     * @param moid Table MOID
     * @return Java classname (without package) or null if not a table
     */
    public String getRowClassName(MOID moid) {
        try {
            AxxMBTableMBean tableBean = (AxxMBTableMBean) MBeanProxy.createInstance(moid, MgtUtil
                    .getInstance().getMgtService());
            String tmp = tableBean.getRowClassname();
            return tmp.substring(tmp.lastIndexOf('.') + 1);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Builds a rule from the MBean's rule definitions and returns null when there are none.
     */
    public IBusinessRule getBusinessRule(MOID moid) throws Exception {
        BusinessRuleDefinition[] brds = getBusinessRuleDefinitions(moid);
        if (brds.length > 0) {
            return BSUtil.getBusinessRule(brds);
        }
        return null;
    }

    /**
     * Reads the definitions from the MBean info without a null check on the info.
     */
    public BusinessRuleDefinition[] getBusinessRuleDefinitions(MOID moid) throws Exception {
        MBeanInfo info = mgtService.getMBeanInfo(moid);
        return info.getBusinessRuleDefinitions();
    }

    /**
     * Removes, through its iterator, every NE root without the feature from the list that BSLookup
     * returned, and returns that same list, or null when BSLookup has none.
     */
    public MOIDList getNeRoots(String feature) {
        MOIDList l = BSLookup.getNeRoots();
        if (l != null) {
            Iterator<MOID> i = l.iterator();
            while (i.hasNext()) {
                MOID m = i.next();
                if (!mgtService.isEnabled(m, feature)) {
                    i.remove();
                }
            }
        }
        return l;
    }

    /**
     * Parses the string form of the table's Access attribute, so "3" gives 3. Non-tables, a
     * missing value and any failure, parsing included, give 0.
     */
    public int getTableAccessRights(MOID moid) {
        try {
            if (!getInstance().isTable(moid)) {
                return 0;
            }
            Object access = getInstance().getAttribute(moid, "Access");
            if (access == null) {
                return 0;
            }

            return Integer.parseInt(access.toString());
        } catch (Exception e) {
            log.error("Getting table constraints failed for: " + moid, e);
            return 0;
        }
    }

    /**
     * Uses the UI repository's user label for the class. When there is none or the lookup throws,
     * it falls back to the simple class name, for example "Port" for "a.b.Port".
     */
    public String getClassUserLabel(MOID moid) {
        String res = null;
        try {
            final UIClassInfo uici = uiClassRepository.get(moid.getClassname());
            res = uici.getUserLabel();
        } catch (Exception e) {
            // Intentional
        }
        if (res == null) {
            res = moid.getClassname();
            res = res.substring(res.lastIndexOf('.') + 1);
        }
        return res;
    }
}
