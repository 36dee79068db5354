package no.dravivio.bs.log;

import java.util.Iterator;
import java.util.List;

import no.dravivio.common.Logger;
import no.dravivio.common.db.IXmlPersistency;
import no.dravivio.common.db.Storage;
import no.dravivio.common.thread.ThreadPool;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.ShutdownListener;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;

/**
 * Superclass for the eventlog and alarmlog, providing event insertion into the database.
 */
public abstract class AbstractLog extends DefaultMo {

    public final static int MAX_QUEUE_SIZE = 5000;
    
    /**
     * The core <code>Logger</code> service.
     */
	protected static Logger log = Logger.getLogger();

	/** The storage used for insertion, set by onCreate() */
    private IXmlPersistency storage = null;

    /** The pool used to queue up incoming events for insertion, set by onCreate() */
    private ThreadPool insertPool = null;

    /**
     * The name of the storage unit to use when inserting events.
     */
    public abstract String getStorageId();

    /**
     * Return the notification filter to be used when inserting.
     * @return NotificationFilter that filters out uninteresting events
     */
    public abstract NotificationFilter getNotificationFilter();
    
    public void onCreate() {
        try {
            insertPool = new ThreadPool(getStorageId() + "Insert", 1, true);
			storage = Storage.getInstance();
			NotificationFilter filter = getNotificationFilter();
			context.getNotificationHandler().addNotificationListener(this,
					filter,
					null);
			resource.addShutdownListener(new ShutdownListener() {
				public void shutdown(ManagedResource managedResource) {
                    insertPool.stop();
				}
			});
        }
        catch (Exception e) {
            throw new OperationException("Storage not found :" + e.getMessage());
        }
    }

    /**
     * Insert the notification held after queueing up the insert.
     */
    private class NotificationHolder implements Runnable {
        private Notification notification = null;

        public NotificationHolder(Notification notification) {
            this.notification = notification;
        }
        public void run() {
            try {
                storage.setBinaryResource(getStorageId(), null, (Object) notification, false);
            }  catch (Exception e) {
                log.error("Could not insert Event with id '" + notification.getSequenceNumber() +
                        "' into eventlog. Possible a duplicate. Event : " + notification.toString());
            }
        }
    }

    /**
     * Queues the event up for insertion.
     * Will log a error message at the correct level if the queue is full
     * @param notification the notification to insert into the database
     * @param handback handback
     */
    public void handleNotification(Notification notification, Object handback) {
        if (insertPool.getRunnableCount() < MAX_QUEUE_SIZE) {
            insertPool.invokeLater(new NotificationHolder(notification));
        }
        else {
            log.error("Unable to insert notifications into database for the " + getStorageId() +
                    ".Insert buffer is full. (>" + MAX_QUEUE_SIZE + "). Notifications are dropped.");
        }
    }

	/**
	 * Pass on a list of notification to be queued for insertion.
	 * @param notifications The list of notifications to queue insert for
	 */
	public void handleNotifications(List notifications, Object handback) {
		Iterator it = notifications.iterator();
		while (it.hasNext()) {
			handleNotification((Notification)it.next(), handback);
		}
	}

	/**
	 * Return the storage object used by this logging service.
	 * @return a <code>IXmlPersistency</code> 
	 */
	public IXmlPersistency getStorage() {
		return storage;
	}
}
