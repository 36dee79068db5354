package no.dravivio.bs.log;

import java.util.Iterator;
import java.util.List;

import no.dravivio.bs.fm.apc.DefaultAPF;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.Logger;
import no.dravivio.common.as.SingletonRegister;
import no.dravivio.common.db.IXmlPersistency;
import no.dravivio.common.db.PrioritizedCollection;
import no.dravivio.common.db.Storage;
import no.dravivio.common.thread.ThreadPool;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.filter.NotExprFilter;

import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;

/**
 * Backend implementation for handling alarm persistance.
 */
public class AlarmLog extends DefaultAPF implements AlarmLogMBean {
    /**
     * The core <code>Logger</code> service.
     */
	private static Logger log = Logger.getLogger();

	/**
	 * The storage id used to retrieve this storage.
	 */
	private static final String STORAGE_ID = "alarmlog";

    /**
     * Storage to be used, set by onCreate()
     */
    private IXmlPersistency storage = null;

    /**
     * Event filter used to only keep <code>AlarmNotification</code>.
     */
    private AlarmLogFilter filter = null;

    /**
     * Pool to handle insertion
     */
    private static final ThreadPool insertPool = new ThreadPool("AlarmlogInsert", 1, true);

    static {
        // Register the insertion pool in the singleton register.
        SingletonRegister.getInstance().add(insertPool);
    }

    /**
     * Implementation of <code>NotificationFilter</code>, returns true on 
     * <code>AlarmNotification</code> whose alarm log info is not 2.
     *
     * @see #onCreate()
     */
    private static class AlarmLogFilter implements NotificationFilter {
        public boolean match(Notification notification) {
            if (notification instanceof AlarmNotification) {
                AlarmNotification alarm = (AlarmNotification)notification;
                return alarm.getManagementInfo().getAlarmLogInfo() != 2;
            }
            return false;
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
                storage.setBinaryResource(STORAGE_ID, null, (Object) notification, false);
            }
            catch (Exception e) {
                log.error("Could not insert Alarm with id '" + notification.getSequenceNumber() +
                        "' into alarmlog", e);
            }
        }
    }

    /**
	 * <code>NotificationListener</code> method used to handle incoming Alarm events.
	 * Queues the events for insertion.
	 *
	 * @param notification the <code>Notification</code> to handle
	 * @param handback handback object
	 */
	public void handleNotification(Notification notification, Object handback) {
	    if (filter.match(notification))
            insertPool.invokeLater(new NotificationHolder(notification));
	}

	/**
	 * <code>NotificationListener</code> method used to handle incoming Alarm 
	 * notifications. Queues the events for insertion.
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
     * @throws MBeanException any exception thrown from the storage or the query
     */
	public AxxIterator getAlarms(NotExprFilter filter)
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
     * Get a list of the unique MOIDs stored in this alarmlog.
     * @return a <code>MOIDList</code>
     */
    public MOIDList getStoredNetworkElements() throws MBeanException {
    	try {
    		Resource r = storage.getResource(STORAGE_ID, AbstractEventStorage.RES_NE);
    		return (MOIDList) r.getContent();
		} catch (XMLDBException e) {
			throw new MBeanException(e);
		}
    }

    /**
     * Get the number of stored alarms.
     * @return the number of stored alarms
     */
    public Integer getStoredAlarms() throws MBeanException {
        try{
            List l = storage.getCollectionsForStorage(STORAGE_ID);
            PrioritizedCollection pc = (PrioritizedCollection) l.get(0);
            return new Integer(pc.getResourceCount());
        } catch (XMLDBException e) {
            throw new MBeanException(e);
        }
    }

	/**
	 * Create the storage handle and the alarm filter.
	 */
	public void onCreate() {
		try {
			storage = Storage.getInstance();
			filter = new AlarmLogFilter();
		}
		catch (Exception e) {
			throw new OperationException("Storage not found :" + e.getMessage());
		}
	}

    /** 
     * Returns the group of this managed object.
     */
    public String getGroup() {
        return "out";
    }
}
