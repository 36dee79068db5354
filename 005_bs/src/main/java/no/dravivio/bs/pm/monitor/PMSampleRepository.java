/*
 * Connects PM data handling to storage: samples are written through the generic Storage under the
 * pm_sample storage id, queries go through Storage with an "sql:" prefix, and the network element
 * list comes straight from the PMSampleDBPlugin instance.
 */
package no.dravivio.bs.pm.monitor;

import no.dravivio.bs.pm.PMRepository;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.db.IXmlPersistency;
import no.dravivio.common.db.InitializeException;
import no.dravivio.common.db.Storage;
import no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOIDList;

import org.xmldb.api.base.XMLDBException;

public class PMSampleRepository extends PMRepository {
	private static Logger log = Logger.getLogger();
	private IXmlPersistency storage = null;
	private PMSampleDBPlugin sampleStorage = null;

	public PMSampleRepository() throws InitializeException {
		this.storage = Storage.getInstance();
		// Throws ClassCastException if the plugin registered under this id is not a
		// PMSampleDBPlugin.
		this.sampleStorage = (PMSampleDBPlugin) AbstractStorageBackend.getDBPlugin(PMSampleDBPlugin.STORAGE_ID);
	}

	public void handlePMData(Object data) {
		try {
			// Any failure is only logged, so callers get no sign that a sample was not stored.
			this.storage.setBinaryResource(PMSampleDBPlugin.STORAGE_ID, null, data, false);
		} catch (Exception e) {
			log.error("Could not insert PM data into database", e);
		}
	}

	public AxxIterator get(String filter) throws MBeanException {
		AxxIterator it = null;
		try {
			it = this.storage.query(PMSampleDBPlugin.STORAGE_ID, "sql:" + filter);
		} catch (XMLDBException e) {
			// Storage errors reach callers only as MBeanException.
			throw new MBeanException(e);
		}
		return it;
	}

	public MOIDList getStoredNetworkElements() throws MBeanException {
		MOIDList l = null;
		try {
			l = this.sampleStorage.getNetworkElements();
		} catch (Exception e) {
			throw new MBeanException(e, "Error while retrieving distinct network elements from database");
		}
		return l;
	}

}
