package no.dravivio.bs.pm.monitor;

import no.dravivio.bs.pm.PMRepository;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.db.IXmlPersistency;
import no.dravivio.common.db.InitializeException;
import no.dravivio.common.db.Storage;
import no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend;
import no.dravivio.im.common.pm.G826QueryClassSettings;
import no.dravivio.im.common.pm.PMDataCollectorResult;
import no.dravivio.im.common.pm.PMQueryClassSettings;
import no.dravivio.im.common.pm.PMQuerySettings;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOIDList;

import org.xmldb.api.base.XMLDBException;

/**
 * Repository for G826 data collection responses
 * This class is also responsible for storing the data in db 
 */
public class G826Repository extends PMRepository {


    private static Logger log = Logger.getLogger();

    private IXmlPersistency storage = null;
    private G826DBPlugin g826Storage = null;
    
    /**
     * Constructor
     * Initiates a handle to the db storage
     *
     * @throws InitializeException
     */
    public G826Repository() throws InitializeException {
        storage = Storage.getInstance();                      
        g826Storage = (G826DBPlugin) AbstractStorageBackend.getDBPlugin("G826");
    }
    
    /**
	 * Receive PM data. 
	 * 	 
	 * @param res The PMDataCollectorResult
	 */
	public void handlePMData(Object res) {		
		Object resSet[] = (Object[]) res;
        PMQuerySettings query = (PMQuerySettings) resSet[1]; 		
        PMDataCollectorResult data = (PMDataCollectorResult) resSet[2];                   
       
        try {
        	// Add the interval as info attribute. This will be used later when
        	// querying the result.
        	PMQueryClassSettings clsSettings = query.getClassSettings();        	
        	if (clsSettings instanceof G826QueryClassSettings) {
        		G826QueryClassSettings g826ClsSet = (G826QueryClassSettings) clsSettings;
        		if (g826ClsSet.getInterval() == 0) {
        			data.putInfoAttribute("INTERVAL", "15MIN");
        		}
        		else if (g826ClsSet.getInterval() == 1) {
        			data.putInfoAttribute("INTERVAL", "24HOUR");        			
        		}
        		storage.setBinaryResource("G826", null, data, false);             
        	}	
        }
        catch (Exception e) {
        	log.error("Could not insert PM data into database", e);
        }
	}    

	/**
	 * Execute the query 
	 * 	 
	 * @param filter The query to execute 
	 * @throws MBeanException
	 */
    public AxxIterator get(String filter) throws MBeanException {
    	AxxIterator it = null;

        try { 
        	it = storage.query("G826", "sql:" + filter);  
        }
		catch (XMLDBException e) {
			throw new MBeanException(e);
		}
		return it;
    }
    
    /**
     * Get stored network elements
     * 
     * @return A list of all stored Network Elements
     */
    public MOIDList getStoredNetworkElements() throws MBeanException {
    	MOIDList l = null;    	
    	try {
    		l = g826Storage.getNetworkElements();    		
    	}
    	catch (Exception e) {
    		throw new MBeanException(e, "Error while retrieving distinct network elements from database");
    	}
    	return l;
    }
}
