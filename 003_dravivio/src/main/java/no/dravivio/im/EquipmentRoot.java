package no.dravivio.im;

import java.security.PrivilegedExceptionAction;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.msg.CommunicationException;
import no.dravivio.common.thread.AxxThreadPool;
import no.dravivio.common.thread.AxxThreadPoolFactory;
import no.dravivio.im.discovery.EquipmentLocatorMBean;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.NeMgtNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationListener;

/**
 * This class contains attributes needed by all Equipment Root
 * objects(NE(ManagedElement) & IP(IPDevice)).
 * 
 */

public abstract class EquipmentRoot extends DefaultDynamicMBean {
    public static final int MGT_HANDLER_THREADS = 1;

    private static final Logger log = Logger.getLogger();

    /**
     * One pool, sized once when the class loads, is shared by the notification handlers of every
     * EquipmentRoot.
     */
    private static AxxThreadPool threadPool = null;
    private static int neMgtThreads;


    /**
     * Handler for management notifications.
     */
    class NeMgtHandler implements Runnable {
        private NeMgtNotification neNot = null;


        /**
         * Create this one.
         * 
         * @param neNot the notification
         */
        NeMgtHandler(NeMgtNotification neNot) {
            this.neNot = neNot;
        }


        /**
         * @see java.lang.Runnable#run()
         */
        public void run() {

            // Codes 1 and 2 set and clear connection loss, and only 2 passes the reboot flag.
            // Codes 4 and 5 start and end alarm synch, and 8 and 9 start and end initialisation.
            // Any other code is ignored.
            switch (neNot.getMgtNotifType()) {
                case 1:
                    onConnectionEvent(true, false);
                    break;
                case 2:
                    onConnectionEvent(false, neNot.isRebootRelated());
                    break;
                case 4:
                    onAlarmSynchEvent(true);
                    break;
                case 5:
                    onAlarmSynchEvent(false);
                    break;
                case 8:
                    onInitEvent(true);
                    break;
                case 9:
                    onInitEvent(false);
                    break;
            }

        }

    }

    public static final String A_LOCATION = "Location";
    public static final String A_LABEL = "Label";

    public static final String A_STATE = "State";
    public static final int NE_OK = 0;
    public static final int NE_INITIALISING = 1;
    public static final int NE_INALARMSYNCH = 2;
    public static final int NE_DISCONNECTED = 3;

    /**
     * The three flags are independent; getState reports only the highest-priority one that is set.
     */
    private boolean connectionLost;
    private boolean alarmSynchInProgress;
    private boolean isInitialising;


    /**
     * Create this one.
     * 
     * @param info the mBeanInfo
     */
    public EquipmentRoot(MBeanInfo info) {
        super(info);
    }


    /**
     * Return the connection status of the equipment
     * 
     * @return Boolean TRUE if connected, FALSE otherwise
     */
    public Boolean getConnected() {
        return (resource.isConnected()) ? Boolean.TRUE : Boolean.FALSE;
    }


    /**
     * Sets the location attribute.
     * 
     * @param loc the location
     */
    public void setLocation(String loc) {
        // Delegates so that a subclass overriding neSetLocation also changes this setter.
        neSetLocation(loc);
    }


    /**
     * Set the location.
     * 
     * @param loc the location
     */
    public void neSetLocation(String loc) {
        defaultSetObject(A_LOCATION, loc);
    }


    /**
     * Gets the NE state
     * 
     * @return s the NE state as an <tt>Integer</tt>. Valid values are:
     *         <ul>
     *         <li>NE_OK</li>
     *         <li>NE_INITIALISING</li>
     *         <li>NE_INALARMSYNCH</li>
     *         <li>NE_DISCONNECTED</li>
     */
    public Integer getState() {
        // Priority is disconnected, then alarm synch, then initialising; a lost connection during
        // alarm synch reports NE_DISCONNECTED (3).
        int state = NE_OK;

        if (connectionLost) {
            state = NE_DISCONNECTED;
        } else if (alarmSynchInProgress) {
            state = NE_INALARMSYNCH;
        } else if (isInitialising) {
            state = NE_INITIALISING;
        }

        return new Integer(state);
    }


    /**
     * Fetch all cached(stored) labels for EquipmentRoot objects except the one that this
     * method is called on.
     * 
     * @return the set of all cached labels.
     */
    protected Set getOtherLabels() {
        // Runs the query as a system action. This MBean is skipped, and equal labels collapse into
        // one entry in the set. On any failure the error is logged and the labels collected so far
        // are returned, possibly none.
        final Set result = new HashSet();

        final PrivilegedExceptionAction action = new PrivilegedExceptionAction() {
            public Object run() throws Exception {
                ManagementServer mgtServ = context.getManagementServer();

                MOID query = new MOID(null, "eqroot", null);
                MOID thisMoid = getId();

                MOIDList list = mgtServ.queryMBeans(query);
                for (Iterator iter = list.iterator(); iter.hasNext();) {
                    MOID moid = (MOID)iter.next();
                    if (!moid.equals(thisMoid)) {
                        String label = (String)mgtServ.invoke(moid, "fetchCachedLabel", new Object[0], new String[0]);
                        result.add(label);
                    }
                }
                return null;
            }
        };

        try {
            SubjectUtil.doSystemAction(action);
        } catch (Throwable e) {
            log.warn("Failed getting cached label", e);
        }

        return result;
    }


    /**
     * Get attribute using guard thread and wait timeout.
     * 
     * @param attName attribute to fetch
     * @param timeout timeout in ms waiting
     * @return attr value fetched or null if the attr was null or on timeout
     */
    @SuppressWarnings("unchecked")
    protected Object getAttributeWithTimeout(final String attName, long timeout) {
        // Returns null on timeout, when the attribute value is null, or when the fetch throws.
        // CommunicationException is logged at debug level and other failures as errors. An
        // interrupt ends the wait early and returns whatever the holder has.
        final Object[] resultHolder = new Object[1];

        MOID moid = getId();
        String threadName = moid.toString() + "." + attName;

        Thread t = new Thread(threadName) {
            @Override
            public void run() {
                try {
                    // wait until the caller has started waiting
                    synchronized (resultHolder) {
                    }

                    resultHolder[0] = EquipmentRoot.super.defaultGetObject(attName);
                } catch (CommunicationException ce) {
                    log.debug("getAttributeWithTimeout", ce);
                } catch (Throwable t) {
                    log.error("getAttributeWithTimeout", t);
                } finally {
                    synchronized (resultHolder) {
                        resultHolder.notifyAll();
                    }
                }
            }
        };

        // The lock is held across start() and released only inside wait. The worker's empty
        // synchronized block therefore cannot pass before the caller waits, and its notify cannot
        // be missed.
        synchronized (resultHolder) {
            t.start();

            try {
                // A timeout of 0 waits without limit, as Object.wait does. On timeout the worker
                // is not stopped and may still fill the holder later.
                resultHolder.wait(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return resultHolder[0];
    }


    /**
     * Send a AVC with the current state value.
     */
    private void sendStateAVC() {

        Integer state = getState();

        AttributeList list = new AttributeList();

        list.add(EquipmentRoot.A_STATE, state);
        sendAVC(getId(), list);

    }


    /**
     * Broadcast the sets of attribute changes. Send a Attribute value change with the
     * label as the new value. Update the label in the NE mbean if it exists. Override in
     * management objects that has a label to be sent.
     */
    protected void sendLabelAVC() {
        // The AVC goes out first. The label is then written to the NE MBean, if there is one, and
        // a failure there is only logged.
        final String label = getLabel();
        AttributeList list = new AttributeList();

        list.add(EquipmentRoot.A_LABEL, label);
        sendAVC(list);

        try {
            final MOID neMoid = getNeMoid();
            if (neMoid != null) {
                SubjectUtil.doSystemAction(new PrivilegedExceptionAction() {
                    public Object run() throws Exception {
                        context.getManagementServer().setAttribute(neMoid, new Attribute(A_LABEL, label));
                        return null;
                    }

                });
            }
        } catch (Throwable e) {
            log.warn("Failed storing label for " + getId(), e);
        }

    }


    /**
     * Registers the listener for management notifications of this equipment.
     */
    public void onCreate() {
        // The listener and filter are instance fields, so onDelete removes the same listener that
        // is registered here.
        super.onCreate();
        context.getNotificationHandler().addNotificationListener(neMgtListener, neMgtFilter, null);
    }


    /**
     * Removes the notification listener and the equipment from the equipment locator.
     */
    public void onDelete() {
        super.onDelete();
        // The listener is removed before the equipment leaves the locator; a locator failure is
        // logged and does not stop the delete.
        context.getNotificationHandler().removeNotificationListener(neMgtListener);

        try {
            EquipmentLocatorMBean el = IMLookup.getEquipmentLocator();
            el.removeEquipment(getId());
        } catch (Exception e) {
            log.error("onDelete", e);
        }
    }

    private NotificationListener neMgtListener = new NotificationListener() {
        public void handleNotification(Notification notification, Object handback) {
            NeMgtNotification neNot = (NeMgtNotification)notification;
            NeMgtHandler handler = new NeMgtHandler(neNot);
            // Handling runs on the shared pool, off the notifying thread.
            threadPool.invokeLater(handler);
        }


        public void handleNotifications(List notifications, Object handback) {
            Iterator iter = notifications.iterator();
            while (iter.hasNext()) {
                Notification element = (Notification)iter.next();
                handleNotification(element, handback);
            }
        }
    };

    private NotificationFilter neMgtFilter = new NotificationFilter() {
        public boolean match(Notification notification) {
            boolean result = false;

            // Accepts only type id 22 whose source has this equipment's resource id. The casts
            // assume that such a notification is a NeMgtNotification with a MOID source.
            if (notification.getTypeId() == NeMgtNotification.TYPE_ID) {
                NeMgtNotification mgtNotif = (NeMgtNotification)notification;
                RID rid = ((MOID)mgtNotif.getSource()).getResourceId();
                if (rid.equals(EquipmentRoot.this.getId().getResourceId())) {
                    result = true;
                }
            }

            return result;
        }
    };

    static {

        try {
            Properties props = ApplicationRunner.getCurrentProfile().getProperties();
            // A missing property means one thread. If reading or parsing fails, neMgtThreads keeps
            // its default 0, and the finally block still creates the pool with that count.
            String p = props.getProperty("NeMgtHandler.threads", "1");
            neMgtThreads = Integer.parseInt(p);
        } catch (Exception e) {
            log.warn("Could not read NeMgtHandler.threads properties", e);
        } finally {
            threadPool = AxxThreadPoolFactory.create("NeMgtHandler", neMgtThreads);
        }

    }

    /**
     * Store the connection state and broadcast the new state.
     */
    protected void onConnectionEvent(boolean conlost, boolean reboot) {
        // Each event updates one flag and sends the resulting state. That state may be unchanged
        // when a higher-priority flag is set.
        connectionLost = conlost;
        sendStateAVC();

        if (log.isDebugEnabled()) {
            log.debug("onConnectionEvent:" + getNeMoid() + " " + conlost + " reboot:" + reboot);
        }
    }

    /**
     * Store the alarm synch state and broadcast the new state.
     */
    protected void onAlarmSynchEvent(boolean start) {
        alarmSynchInProgress = start;
        sendStateAVC();

        if (log.isDebugEnabled()) {
            log.debug("onAlarmSynchEvent:" + getNeMoid() + " " + start);
        }
    }

    /**
     * Store the initialisation state and broadcast the new state.
     */
    protected void onInitEvent(boolean init) {
        isInitialising = init;
        sendStateAVC();

        if (log.isDebugEnabled()) {
            log.debug("onInitEvent:" + getNeMoid() + " " + init);
        }
    }

    /**
     * Fetch the label of this NE. Override in subclasses.
     * 
     * @return NE label
     */
    public abstract String getLabel();


    /**
     * NOTE: Callback method used internally by getOtherLabels only!
     * 
     * @return the cached label.
     */
    public abstract String fetchCachedLabel();

    /**
     * @return the id/moid of the NE MBean
     */
    protected abstract MOID getNeMoid();
}
