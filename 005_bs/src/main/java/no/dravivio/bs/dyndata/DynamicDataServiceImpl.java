/*
 * Keeps a map of data subscriptions keyed by id and drives two kinds of updates for each one. Each
 * added subscription has its sources sorted into entries for the attribute poll service: attribute
 * values, administrative status, availability and protection. Each of these sources gets a
 * read-permission check. An alarm calculation task is also queued for the subscription on a small
 * thread pool. Notifications from the client-side handler go to every subscription that matches
 * the notification's source MOID. Database resource modification events are sent on to the client
 * notification handler as numbered notifications. The monitor of the subscriptions map guards both
 * that map and the task map.
 */
package no.dravivio.bs.dyndata;

import java.security.AccessControlException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import no.dravivio.bs.BSLookup;
import no.dravivio.bs.fm.FaultManagerMBean;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.as.CallbackCleanup;
import no.dravivio.common.as.CleanableCallback;
import no.dravivio.common.as.DefaultBaseService;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.db.IResourceModificationListener;
import no.dravivio.common.db.ResourceModificationEvent;
import no.dravivio.common.db.ResourceNotificationHub;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.thread.ThreadPool;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.notification.DBResourceModNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.notification.SequenceNumberGenerator;
import no.dravivio.mgt.notification.filter.TypeFilter;
import no.dravivio.mgt.poll.AttributePollService;
import no.dravivio.mgt.poll.PollSubscriptionDetails;
import no.dravivio.mgt.security.AxxAccessController;
import no.dravivio.mgt.security.MBeanPermission;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.collections.Predicate;

public class DynamicDataServiceImpl extends DefaultBaseService implements DynamicDataService, NotificationListener,
                                                                          CallbackCleanup, IResourceModificationListener {
    /**
     * Interface names passed to mgtServer.isInstanceOf; a source's MOID must implement the
     * matching one before its status attribute is polled.
     */
    static final String IF_ADMIN_STATUS_PROVIDER   = "no.dravivio.im.common.AdminStatusProvider";
    static final String IF_PROTECTION_PROVIDER   = "no.dravivio.im.common.ProtectionProvider";
    static final String IF_AVAILABILITY_PROVIDER = "no.dravivio.im.common.AvailabilityProvider";
    public static final Logger log                 =
        Logger.getLogger();
    /**
     * Each predicate matches only objects whose class is exactly the named source class, so each
     * source is picked up by at most one handler and subclasses are picked up by none.
     */
    static Predicate attSourcePred =
        new ClassPredicate(AttributeValueSource.class);
    static Predicate almSourcePred =
        new ClassPredicate(AlarmNotificationSource.class);
    static Predicate availSourcePred =
        new ClassPredicate(AvailabilitySource.class);
    static Predicate protSourcePred =
        new ClassPredicate(ProtectionSource.class);
    /**
     * Keyed by subscription id; read and written only while holding this map's own monitor, which
     * also guards subTaskMap.
     */
    private Map<String, DataSubscription> subscriptions =
        new HashMap<String, DataSubscription>();
    private AttributePollService pollService;
    private FaultManagerMBean almRep;
    private ManagementServer mgtServer;
    /**
     * Raised only inside the synchronized getUniqueSubscriptionId, so the first generated id is
     * "DataSub_1".
     */
    private long seqid;
        private final ThreadPool subThreadPool = new ThreadPool("GraphSubscription", 5, true);

    /**
     * Holds at most one alarm task per subscription id; an entry is cleaned up when its id is
     * re-added or removed.
     */
    private final Map<String, AlarmCalcTask> subTaskMap =
        new HashMap<String, AlarmCalcTask>();

    // resource modification support
    private NotificationHandler clientHandler = null;
    /**
     * clientHandler and seqGen stay null until addResourceModificationProvider runs; it assigns
     * both before registering with the hub, so resourceModified sees them set.
     */
    private SequenceNumberGenerator seqGen = null;


    /**
     * A missing poll service or alarm repository is only logged, which is why later methods check
     * pollService and almRep for null before use.
     */
    public void init(Properties properties) {
        super.init(properties);
        ServiceLocator sl = ServiceLocator.getInstance();
        pollService =
                (AttributePollService)sl.lookup("AttributePollService", true);
        mgtServer =
                (ManagementServer)sl.lookup("ManagementServer", true);
        if (pollService == null) {
            log.warn("Could not find poll service");
        }
        sl.lookup("Bootstrap", true);

        almRep = BSLookup.getFaultManager();
		if (almRep == null) {
            log.warn("Could not find alarm repository");
        }
    }

    /**
     * Listens for client-side notifications only when an alarm repository was found in init. A
     * failure to register for resource modifications is logged rather than rethrown, so startup
     * still completes.
     */
    public void startup() {
        if (almRep != null) {
            NotificationHandler clNH = BSLookup.getClientSideNotificationHandler();
            clNH.addNotificationListener(this, new TypeFilter(7),
                                         null);
        }
        super.startup();
        try {
            addResourceModificationProvider();
        } catch (Exception e) {
            log.error("Could not register as ResourceModification listener", e);
        }
    }



   /**
    * Throws before touching the hub when no client handler is found, so this object is never
    * registered as a modification listener in that case.
    */
   private void addResourceModificationProvider() {

       //      Register with Client Notification Handler to dispatch notifications.
       ServiceLocator locator = ServiceLocator.getInstance();
       clientHandler = (NotificationHandler)locator.lookup("ClientNotificationHandler",
                                                           true);
       if (clientHandler == null) {
           throw new ApplicationException("Could not obtain reference to Client Notification Handler");
       }

       // Obtain sequence number generator
       seqGen = SequenceNumberGenerator.getInstance();

       // Register with ResourceNotificationHub.
       ResourceNotificationHub hub = ResourceNotificationHub.getInstance();
       hub.addResourceModificationListener(this);

   }

   /**
    * Resource modification handler
    * @param event ResourceModificationEvent
    */
   public void resourceModified(ResourceModificationEvent event) {
       // Each event is wrapped with the next number from the shared generator and passed on with a
       // null handback.
       DBResourceModNotification notif =
           new DBResourceModNotification(event,
                                         seqGen.getSequnceNumber());
       clientHandler.handleNotification(notif, null);
   }


    /**
     * Stops listening, then withdraws every poll registration, and finally stops the alarm task
     * pool.
     */
    public void shutdown() {
        super.shutdown();
        if (almRep != null) {
            NotificationHandler clNH = BSLookup.getClientSideNotificationHandler();
            clNH.removeNotificationListener(this);
        }
        if (pollService != null) {
            Iterator<DataSubscription> subs;
            synchronized (subscriptions) {
                // The values are copied under the lock and the poll service is called after it is
                // released, so those calls do not hold the subscriptions monitor.
                subs = new ArrayList<DataSubscription>(subscriptions.values()).iterator();
            }
            while (subs.hasNext()) {
                DataSubscription sub = subs.next();
                pollService.removeSubscription(sub);
            }
        }
        subThreadPool.stop();
    }

    /* (non-Javadoc)
     * @see no.dravivio.bs.dyndata.DynamicDataService#addSubscription(no.dravivio.bs.dyndata.DynamicDataListener, no.dravivio.bs.dyndata.DataSubscription)
     */
    public String addSubscription(DynamicDataListener listener,
                                DataSubscription sub) {
        // A missing id is generated under the same lock as the insert, so two concurrent adds
        // cannot get the same id. For example, after two earlier generated ids the subscription
        // receives "DataSub_3".
        String id = sub.getId();
        DataSubscription old;
        synchronized (subscriptions) {
            if (id == null) {
                id = getUniqueSubscriptionId();
                sub.setId(id);
            }
            // An existing subscription with the same id is replaced in the map, and its alarm task
            // and poll registration are withdrawn.
            old = subscriptions.put(id, sub);
            ICleanUp oldTask = subTaskMap.remove(id);
            if (oldTask != null) {
                oldTask.cleanUp();
            }
        }
        // The replaced subscription's poll registration is withdrawn outside the lock, before the
        // new one is registered in handlePollSources.
        if (old != null && pollService != null) {
            pollService.removeSubscription(old);
        }

        sub.setId(id);
        sub.setListener(listener);
        sub.setService(this);
        // Registering this service as the listener's cleanup lets the listener later ask
        // removeCallback to drop all of its subscriptions.
        if (listener instanceof CleanableCallback) {
            ((CleanableCallback)listener).setCleanup(this);
        }
        // Poll sources are registered and their permission status initialised before the alarm
        // task is queued.
        handlePollSources(sub, id);
		handleAlarmSource(sub, id);
        return id;
    }

    /**
     * The task is stored before it is queued, so a removeSubscription that arrives before the task
     * runs can still find it and clean it up.
     */
    private void handleAlarmSource(DataSubscription sub, String id) {
        AlarmCalcTask task = new AlarmCalcTask(sub, mgtServer);
        synchronized (subscriptions) {
            subTaskMap.put(id, task);
        }
        subThreadPool.invokeLater(task);
    }

    /**
     * All four handlers add to one details object carrying the subscription id. The object is
     * handed to the poll service even when no source added an entry.
     */
    private void handlePollSources(DataSubscription sub, String id) {
        PollSubscriptionDetails poll = new PollSubscriptionDetails();
        poll.setId(id);
        handleAVCSources(sub, poll);
        handleAlarmSourcesWithAdminStatus(sub, poll);
        handleAvailabilitySources(sub, poll);
        handleProtectionSources(sub, poll);
        if (pollService != null) {
            pollService.addSubscription(poll, sub);
        }
    }






   /**
    *
    * @param sub DataSubscription
    * @param pollSub PollSubscriptionDetails
    */
   private void handleProtectionSources(DataSubscription sub, PollSubscriptionDetails pollSub) {
       // For each protection source whose MOID implements the protection interface, the poll entry
       // is added before the permission check, so the attribute is polled even when read access is
       // denied. The source is initialised with 2 when access is denied and 0 otherwise. Sources
       // of other MOIDs are only logged and never initialised.
       Iterator attSources = IteratorUtils.filteredIterator(sub.sources(), protSourcePred);
       while (attSources.hasNext()) {
        ProtectionSource source = (ProtectionSource)attSources.next();
        MOID moid = source.getMoid();
           if (mgtServer.isInstanceOf(moid, IF_PROTECTION_PROVIDER)) {
            String attName = "ProtectionStatus";
            pollSub.addEntry(moid, attName, source.getId(), true);

            // check access permissions
            int status = 0;
            try {
                // Without a subject on the current thread no check is made and the status stays 0.
                if (SubjectUtil.hasSubject()) {
                    Permission perm = new MBeanPermission(source.getMoid(), attName, "read");
                    AxxAccessController.getAccessController().checkPermission(perm);
                }
            }
            catch (AccessControlException e) {
                status = 2;
            }
            source.init(status);

           } else {
            log.error("Subscription error."+moid.toString()+" does not implement "+IF_PROTECTION_PROVIDER);
        }
    }
}

    /**
     *
     * @param sub DataSubscription
     * @param pollSub PollSubscriptionDetails
     */
    private void handleAvailabilitySources(DataSubscription sub,
                                        PollSubscriptionDetails pollSub) {
        // Handles availability sources the same way as protection sources: an interface check, an
        // unconditional poll entry, then a status of 0 or 2 from the read check.
        Iterator attSources =
            IteratorUtils.filteredIterator(sub.sources(), availSourcePred);
        while (attSources.hasNext()) {
        AvailabilitySource source = (AvailabilitySource)attSources.next();
        MOID moid = source.getMoid();
            if (mgtServer.isInstanceOf(moid, IF_AVAILABILITY_PROVIDER)) {
            String attName = "AvailabilityStatus";
            pollSub.addEntry(moid, attName, source.getId(), true);

            // check access permissions
            int status = 0;
            try {
                if (SubjectUtil.hasSubject()) {
                    Permission perm = new MBeanPermission(source.getMoid(), attName, "read");
                    AxxAccessController.getAccessController().checkPermission(perm);
                }
            }
            catch (AccessControlException e) {
                status = 2;
            }
            source.init(status);

            } else {
            log.error("Subscription error."+moid.toString()+" does not implement "+IF_AVAILABILITY_PROVIDER);
        }
    }
    }

    /**
     * Unlike the other handlers, this one adds the poll entry and marks the source as an
     * admin-status source only when the read check passes. Sources whose MOID lacks the
     * admin-status interface are skipped silently and are never initialised.
     */
    private void handleAlarmSourcesWithAdminStatus(DataSubscription sub,
                                        PollSubscriptionDetails pollSub) {
        Iterator attSources =
            IteratorUtils.filteredIterator(sub.sources(), almSourcePred);
        while (attSources.hasNext()) {
        AlarmNotificationSource source = (AlarmNotificationSource)attSources.next();
        MOID moid = source.getMoid();

            int status = 0;
            if (mgtServer.isInstanceOf(moid, IF_ADMIN_STATUS_PROVIDER)) {
            String attName = "AdministrativeStatus";
            // check access permissions
            try {
                if (SubjectUtil.hasSubject()) {
                    Permission perm = new MBeanPermission(source.getMoid(), attName, "read");
                    AxxAccessController.getAccessController().checkPermission(perm);
                }
            }
            catch (AccessControlException e) {
                status = 2;
            }
            source.init(status);
            if (status != 2) {
                source.setIsAdminStatusSource(true);
                pollSub.addEntry(moid, attName, source.getId(), true);
            }

            }
        }
    }

    /**
     * Attribute value sources have no interface check. The attribute name comes from the source
     * itself and is used both for the poll entry and for the permission.
     */
    private void handleAVCSources(DataSubscription sub,
                                        PollSubscriptionDetails pollSub) {
        Iterator attSources =
            IteratorUtils.filteredIterator(sub.sources(), attSourcePred);
        while (attSources.hasNext()) {
        AttributeValueSource source = (AttributeValueSource)attSources.next();
        MOID moid = source.getMoid();
        String attName = source.getAttributeName();
            pollSub.addEntry(moid, attName, source.getId(), true);
        // check access permissions
        int status = 0;
        try {
            if (SubjectUtil.hasSubject()) {
                Permission perm = new MBeanPermission(source.getMoid(), attName, "read");
                AxxAccessController.getAccessController().checkPermission(perm);
            }
        }
        catch (AccessControlException e) {
            status = 2;
        }
        source.init(status);


        }
    }

    /**
     * An unknown id changes nothing; the task is cleaned up under the lock and the poll
     * registration is withdrawn after it is released.
     */
    public void removeSubscription(String subscriptionId) {
        DataSubscription sub;
        synchronized (subscriptions) {
            sub = subscriptions.remove(subscriptionId);
            ICleanUp task = subTaskMap.remove(subscriptionId);
            if (task != null) {
                task.cleanUp();
            }
        }
        if (sub != null && pollService != null) {
            pollService.removeSubscription(sub);
        }
    }

    /**
     * Matching subscriptions are collected while holding the lock and notified after it is
     * released, so slow subscription handlers do not block adds and removes. Popping the stack
     * delivers them in reverse order of collection.
     */
    public void handleNotification(Notification notification, Object handback) {
        MOID moid = (MOID)notification.getSource();
        Stack<DataSubscription> stk = new Stack<DataSubscription>();
        synchronized (subscriptions) {
            Iterator<DataSubscription> subs = subscriptions.values().iterator();
            while (subs.hasNext()) {
                DataSubscription sub = subs.next();
                if (sub.matchesMoid(moid)) {
                    stk.push(sub);
                }
            }
        }
        while (!stk.isEmpty()) {
            DataSubscription sub = stk.pop();
            sub.handleNotification(notification);
        }
    }





    /**
     * Each list element is cast to Notification and delivered in list order through
     * handleNotification.
     */
    public void handleNotifications(List notifications, Object handback) {
        Iterator notifs = notifications.iterator();
        while (notifs.hasNext()) {
            handleNotification((Notification)notifs.next(), handback);
        }
    }




    /**
     * Works on a snapshot of the entries, because removeSubscription takes the lock itself and
     * changes the map. Every subscription whose listener equals the callback is removed.
     */
    public void removeCallback(CleanableCallback callback) {
        Collection entries;
        synchronized (subscriptions) {
            entries =
                new ArrayList(subscriptions.entrySet());
        }
        Iterator iter = entries.iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            DataSubscription sub = (DataSubscription)entry.getValue();
            DynamicDataListener listener = sub.getListener();
            if (callback.equals(listener)) {
                removeSubscription(sub.getId());
            }
        }
    }

    /**
     * Accepts objects whose class is exactly the given class.
     */
    private static class ClassPredicate implements Predicate {
        private final Class clazz;

        public ClassPredicate(Class clazz) {
            this.clazz = clazz;
        }

        public boolean evaluate(Object source) {
            // Compares classes with equals, so an instance of a subclass evaluates to false.
            return source.getClass().equals(clazz);
        }
    }

    /**
     * Returns 0 for every argument, so this service compares equal to any object.
     */
    public int compareTo(Object o) {
        return 0;
    }

    /**
     * Synchronizes on this service rather than on the subscriptions map; the counter is
     * incremented before use, so ids start at 1.
     */
    public synchronized String getUniqueSubscriptionId() {
        return "DataSub_" + (++seqid);
    }

    /**
     * Returns null when init could not find the fault manager.
     */
    FaultManagerMBean getAlarmRepository() {
        return almRep;
    }
}
