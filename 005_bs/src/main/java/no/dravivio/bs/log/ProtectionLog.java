package no.dravivio.bs.log;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.db.IXmlPersistency;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.filter.NotExprFilter;
import no.dravivio.mgt.notification.filter.TypeFilter;

import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;

/**
 * Collects protection switch notifications.
 *   
 */
public class ProtectionLog extends AbstractLog implements
		ProtectionLogMBean
{


	/**
	 * Returns and iterator containing all or a subset (depending
	 * on the specified filter) of the events currently in the storage.
	 * 
	 * @param filter the filter criteria for extracting the set of events from the storage
	 * @return an iterator of events
	 */
	public AxxIterator getProtectionSwitchNotifications(NotExprFilter filter)
			throws MBeanException
	{
		try {
			IXmlPersistency storage = getStorage();
			AxxIterator it = storage.query(getStorageId(), "sql:"
					+ filter.getFilter());
			AxxIteratorWrapper wrapperIt = new AxxIteratorWrapper(it,
					AbstractEventStorage.PERMISSION);
			return wrapperIt;
		} catch (XMLDBException e) {
			log.error(
					"Query '" + filter.getFilter()
							+ "' could not be executed", e);
			throw new MBeanException(e);
		}
	}

	/**
	 * Returns all network elements referred to by some event
	 * currently stored in the log.
	 *  
	 * @return an <code>&lt;MOIDList&gt;</code> containing all or none of the network elements 
	 */
	public MOIDList getStoredNetworkElements() throws MBeanException
	{
		try {
			IXmlPersistency storage = getStorage();
			Resource r = storage.getResource(getStorageId(), "queryDistNe");
			return (MOIDList) r.getContent();
		} catch (XMLDBException e) {
			throw new MBeanException(e);
		}
	}

	@Override
	public String getStorageId()
	{
		return "protectionlog";
	}

	@Override
	public NotificationFilter getNotificationFilter()
	{
		return new TypeFilter(5);
	}

}
