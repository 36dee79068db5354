package no.dravivio.bs.log;

import java.util.Iterator;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.Logger;
import no.dravivio.common.as.SingletonRegister;
import no.dravivio.common.db.IXmlPersistency;
import no.dravivio.common.db.Storage;
import no.dravivio.common.thread.ThreadPool;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.filter.NotExprFilter;

import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;

/**
 * Managable resource responsible for managing the EventLog
 */
public class EventLog extends DefaultMo implements EventLogMBean {
    /**
     * The core <code>Logger</code> service.
     */
	private static Logger log = Logger.getLogger();

    /**
     * Storage to be used, set by onCreate()
     */
	private IXmlPersistency storage = null;

	/**
	 * The storage id used to retrieve this storage.
	 */
	private static final String STORAGE_ID = "eventlog";

    /**
     * Pool to handle insertion.
     */
    private static final ThreadPool insertPool = new ThreadPool("EventlogInsert", 1, true);

    static {
        // Register the insertion pool in the singleton register.
        SingletonRegister.getInstance().add(insertPool);
    }

    /**
     * Creates the storage handle and registers with the notification handler
     * so that the given <code>Notification</code>s are inserted into the event log.
     */
	public void onCreate() {
		try {
			storage = Storage.getInstance();
			EventLogFilter filter = new EventLogFilter();
			context.getNotificationHandler().addNotificationListener(this,
					filter,
					null);
		}
		catch (Exception e) {
			throw new OperationException("Storage not found :" + e.getMessage());
		}
	}

    /**
     * Implementation of <code>NotificationFilter</code>, returns true on 
     * <code>Notification</code> where <code>typeId</code> equals 9.
     *
     * @see #onCreate()
     */
	public static class EventLogFilter implements NotificationFilter {
		public boolean match(Notification notification) {
			return (notification.getTypeId() == 9);
		}
	}

    /**
     * Insert the notification held.
     */
    private class NotificationHolder implements Runnable {
        private Notification notification = null;

        public NotificationHolder(Notification notification) {
            this.notification = notification;
        }

        public void run() {
            try {
                EventLog.this.storage.setBinaryResource(STORAGE_ID, null, (Object) notification, false);
            }
            catch (Exception e) {
                log.error("Could not insert Event with id '" + notification.getSequenceNumber() +
                        "' into eventlog. Possible a duplicate. Event : " + notification.toString());
            }
        }
    }

    /**
    * Queues the notification for insertion in the eventlog.
    */
    public void handleNotification(Notification notification, Object handback) {
         insertPool.invokeLater(new NotificationHolder(notification));
    }

	/**
	 * <code>NotificationListener</code> method used to handle incoming 
	 * notifications. Queues the notifications for insertion into the eventlog.
	 *
	 * @param notifications a <code>List</code> of <code>Notification</code>s
	 * @param handback handback object
	 */
	public void handleNotifications(List notifications, Object handback) {
		Iterator it = notifications.iterator();
		while (it.hasNext()) {
			handleNotification((Notification)it.next(), handback);
		}
	}

    /**
     * MBean method.
     */
	public AxxIterator getEvents(NotExprFilter filter)
	        throws MBeanException {
		try {
			AxxIterator it = storage.query(STORAGE_ID, "sql:" + filter.getFilter());
            AxxIteratorWrapper wrapperIt = new AxxIteratorWrapper(
            	it, AbstractEventStorage.PERMISSION); 
			return wrapperIt;		
		} catch (XMLDBException e) {
			log.error("Query '" + filter.getFilter() + "' could not be executed", e);
			throw new MBeanException(e);
		}
	}

    /**
     * Read a <code>MOIDList</code> of stored <code>MOID</code>s from the DB
     * @return a MOIDList
     */
    public MOIDList getStoredNetworkElements() throws MBeanException {
    	try {
    		Resource r = storage.getResource(STORAGE_ID, AbstractEventStorage.RES_NE);
    		return (MOIDList) r.getContent();
		} catch (XMLDBException e) {
			throw new MBeanException(e);
		}
    }
}
