package no.dravivio.il.snmp.trapsync;

import java.util.Iterator;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.il.snmp.AlarmStatusLoader;
import no.dravivio.il.snmp.ConnectionMgtEvent;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.TrapMapper;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.NeMgtNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.SequenceNumberGenerator;

/**
 * Delivers the notifications of one network element's traps to the MBean container, and keeps
 * its alarms in step: when the element comes back (connection restored or rebooted) and on
 * request, the active alarms are read again through the alarm status loader and delivered,
 * between an alarm-synch start and end management notification (types 4 and 5). The first
 * resync of the element is also its initialisation: it comes between an initialisation start and
 * end management notification (types 8 and 9), as after a craft load.
 * <p>
 * The element numbers its traps (a notification's NE sequence number). A trap numbered more than
 * one above the last one comes after traps lost on the way: they are read again from the
 * element's trap log, through the TrapRefetch of its alarms object (attribute "Refetch"), and
 * delivered before it. A resync starts the count again from the last trap in the log.
 * <p>
 * Made by SyncFactory, or from the "trapsyncer" class of the snmpsig configuration (a subclass
 * with a public no-argument constructor), and then given its resource with init.
 */
public class TrapSync {

    private static Logger log = Logger.getLogger();

    /** Management notification type: alarm synchronisation started. */
    public static final int ALARM_SYNCH_START = 4;
    /** Management notification type: alarm synchronisation ended. */
    public static final int ALARM_SYNCH_END = 5;
    /** Management notification type: initialisation of the element started. */
    public static final int INIT_START = 8;
    /** Management notification type: initialisation of the element ended. */
    public static final int INIT_END = 9;

    private static final int BATCH = 50;

    /** The alarms object of a network element, whose "Refetch" reads its trap log. */
    private static final String ALARMS_CLASS = "no.dravivio.im.Alarms";
    private static final String ALARMS_OID = "alarms";
    private static final String ATTR_REFETCH = "Refetch";

    protected RID rid;
    protected TrapMapper trapMapper;
    protected String ip;
    protected SnmpResource resource;
    protected MBeanContainer container;
    protected AlarmStatusLoader alarmLoader;
    private volatile boolean stopped = false;
    private final Object resyncLock = new Object();
    private boolean initialised = false;
    private final Object sequenceLock = new Object();
    /** The last trap number of the element, -1 while none is known. */
    private long lastNeSequence = -1;

    public TrapSync() {
    }

    public void init(RID rid, TrapMapper trapMapper, String ip, SnmpResource resource, MBeanContainer container,
                     AlarmStatusLoader alarmLoader) {
        this.rid = rid;
        this.trapMapper = trapMapper;
        this.ip = ip;
        this.resource = resource;
        this.container = container;
        this.alarmLoader = alarmLoader;
    }

    /**
     * Delivers a trap notification. A management notification of the element coming back (it
     * has already been sent by the resource) starts a resynchronisation instead.
     */
    public void processNotification(Notification notif) {
        if (stopped || notif == null) {
            return;
        }
        if (notif instanceof NeMgtNotification) {
            int type = ((NeMgtNotification) notif).getMgtNotifType();
            if (type == ConnectionMgtEvent.CONNECTION_OK || type == ConnectionMgtEvent.DEVICE_REBOOTED) {
                softResync();
            }
            return;
        }
        refetchLost(notif);
        deliver(notif);
    }

    /**
     * Delivers the traps lost before the notification (see the class comment).
     */
    private void refetchLost(Notification notif) {
        if (notif.get(Notification.NE_SEQUENCE_NUMBER) == null) {
            return;
        }
        long seq = notif.getNeSequenceNumber();
        synchronized (sequenceLock) {
            long last = lastNeSequence;
            lastNeSequence = Math.max(last, seq);
            if (last < 0 || seq <= last + 1) {
                return;
            }
            TrapRefetch refetch = refetch();
            for (long n = last + 1; refetch != null && n < seq && !stopped; n++) {
                Notification lost = refetch.refetchAlarm(n);
                if (lost != null) {
                    deliver(lost);
                }
            }
        }
    }

    /**
     * @return the trap refetch of the element, null when it has none
     */
    private TrapRefetch refetch() {
        try {
            TrapRefetch refetch = (TrapRefetch) container.getAttribute(new MOID(ALARMS_CLASS, ALARMS_OID, rid), ATTR_REFETCH);
            if (refetch != null) {
                refetch.setRID(rid);
            }
            return refetch;
        } catch (Exception e) {
            log.debug(rid + " - no trap refetch: " + e);
            return null;
        }
    }

    public void processNotifications(List notifs) {
        for (Iterator i = notifs.iterator(); i.hasNext();) {
            processNotification((Notification) i.next());
        }
    }

    /**
     * Reads and delivers the active alarms of the element (the first time within its
     * initialisation).
     */
    public void softResync() {
        if (stopped) {
            return;
        }
        synchronized (resyncLock) {
            MOID root = (resource == null) ? null : resource.getRootMoid();
            boolean init = !initialised;
            initialised = true;
            if (init) {
                deliver(mgtNotification(INIT_START, root));
            }
            synchronized (sequenceLock) {
                TrapRefetch refetch = refetch();
                lastNeSequence = (refetch == null) ? -1 : refetch.getLastSequenceNumber();
            }
            if (alarmLoader == null) {
                log.warn("No alarm status loader for " + rid + ", no alarm resync");
            } else {
                resyncAlarms(root);
            }
            if (init) {
                deliver(mgtNotification(INIT_END, root));
            }
        }
    }

    private void resyncAlarms(MOID root) {
        deliver(mgtNotification(ALARM_SYNCH_START, root));
        AxxIterator alarms = null;
        try {
            alarms = alarmLoader.getCurrentAlarms();
            while (!stopped && alarms.hasNext()) {
                Object[] batch = alarms.next_n(BATCH);
                for (int i = 0; batch != null && i < batch.length; i++) {
                    deliver((Notification) batch[i]);
                }
            }
        } catch (RuntimeException e) {
            log.error("Alarm resync of " + rid + " failed", e);
        } finally {
            if (alarms != null) {
                alarms.close();
            }
            deliver(mgtNotification(ALARM_SYNCH_END, root));
        }
    }

    /**
     * Same as softResync: this synchroniser keeps no alarm state of its own to drop first.
     */
    public void hardResync() {
        softResync();
    }

    /**
     * Stops delivering; a running resync ends after its current batch.
     *
     * @param removeActiveAlarms not used; active alarms are held by the alarm services
     */
    public void shutdown(boolean removeActiveAlarms) {
        stopped = true;
    }

    private NeMgtNotification mgtNotification(int type, MOID root) {
        long seq = SequenceNumberGenerator.getInstance().getSequnceNumber();
        NeMgtNotification n = new NeMgtNotification(type, root, seq, System.currentTimeMillis());
        n.setMeMoid(root);
        n.setEmsTimeStamp(System.currentTimeMillis());
        return n;
    }

    protected void deliver(Notification notif) {
        if (container == null) {
            log.error(rid + " - no MBean container, notification dropped: " + notif);
            return;
        }
        try {
            container.handleNotification(notif, null);
        } catch (RuntimeException e) {
            log.error(rid + " - delivering " + notif + " failed", e);
        }
    }
}
