/*
 * Gives the application one shared entry point to the configured XML and relational stores,
 * created lazily by getInstance. Construction reads the persistence XML file and the
 * rdbms.properties file beside it, turns the XML into a map of datasources keyed by storage id,
 * starts Derby and registers itself with SingletonRegister. Nearly every read, write and query
 * method resolves its storage id through getDatasource and forwards the call to that datasource,
 * prefixing bare queries with xpath:. cleanUp releases every datasource, deregisters all XML:DB
 * databases, stops Derby and clears the singleton, so the next getInstance builds a fresh one.
 */
package no.dravivio.common.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.DirectoryView;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.ResourceRepository;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.SingletonRegister;
import no.dravivio.common.db.protocol.TMNHandlerFactory;
import no.dravivio.common.db.support.DerbyController;
import no.dravivio.common.db.support.DirectoryViewImpl;
import no.dravivio.common.db.support.PersistencyXmlHandler;
import no.dravivio.common.db.support.XmlHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;
import org.xmldb.api.DatabaseManager;
import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.BinaryResource;

public class Storage extends AbstractXmlPersistency implements IXmlDbAccess, ICleanUp { 
	public static final String XML_READER_CLASS = "org.apache.xerces.parsers.SAXParser";
    /**
     * Absolute path of the configuration file this instance was built from; it is only read by
     * toString.
     */
    private String initSource;
    /** System property pointing to where the persistency config file is */
    public static final String CONFIG_FILE_PROP = "dravivio.common.db.config";
    /** default location of persistency XML file */
    public static final String DEF_CONFIG_FILE_NAME = "../res/config/persistence.xml";
    
    public static final String CATEGORY_ROOT_NAME = "common.db";
    public static final String CATEGORY_FW_NAME = "common.db.fw";
    public static final String CATEGORY_ACC_NAME = "common.db.access";
    public static final String CATEGORY_QUERY_NAME = "common.db.access.query";
    public static final String CATEGORY_WRITE_NAME = "common.db.access.write";
    public static final String CATEGORY_CACHE_NAME = "common.db.cache";
    /** Logger category from which all other persistency loggers are derived.
     */
    private Logger rootCat = Logger.getLogger(CATEGORY_ROOT_NAME);
    /** Logger in which framework information will appear.
     */
    public static final Logger fwCat = Logger.getLogger(CATEGORY_FW_NAME);
    /** Logger in which writing information will appear.
     */
    public static final Logger writeCat = Logger.getLogger(CATEGORY_WRITE_NAME);
    /** Logger in which access information will appear.
     */
    public static final Logger accessCat = Logger.getLogger(CATEGORY_ACC_NAME);
    /**
     * Lazily created singleton; cleanUp resets it to null.
     */
    private static Storage instance =  null;
    
    /** RDBMS constants
     */
    public static final String DRIVER_DERBY = "org.apache.derby.jdbc.EmbeddedDriver";
    public static final String DRIVER_ORACLE = "oracle.jdbc.OracleDriver";
    public static final String DRIVER_HSQL = "org.hsqldb.jdbcDriver";
    public static final String DRIVER_MYSQL = "com.mysql.jdbc.Driver";
    public static final String DB_MYSQL = "MySQL";
    public static final String DB_ORACLE = "Oracle";
    public static final String DB_HSQL = "HSQL";
	public static final String DB_DERBY = "Derby";
	public static final String DB_UNKNOWN = "Unknown";
    
	static {
		// Register the custom URL protocol handlers
		try {
			// A JVM accepts only one URL stream handler factory and a second call throws an Error,
			// so any Throwable is swallowed and the existing handlers stay in place.
			URL.setURLStreamHandlerFactory(TMNHandlerFactory.getInstance());			
		}catch(Throwable t) {
			// Ignored if the factory cannot be set
		}
	}
    
	/**
	 * Maps storage id to Datasource and is filled from the parsed configuration. Accesses
	 * synchronize on it, and it becomes null after cleanUp.
	 */
	private Map datasources;
	private static final String RDBMS_PROPERTIES_NAME = "rdbms.properties";
	/**
	 * Relational connection defaults loaded from rdbms.properties. They are handed to the XML
	 * handler as defaults and passed to both Derby start and stop.
	 */
	private Properties rdbmsProps = null;
	
    private Storage() throws InitializeException {
    	initialize();
    }

    /**
     * Order matters here. The configuration must be read first because Derby is started with the
     * properties it loads, and the instance is registered only after both steps succeed, so a
     * failed start throws InitializeException before any registration.
     */
    private void initialize() throws InitializeException  {
		datasources = new HashMap();
    	// Read and parse the configuration file
    	readConfig();
    	preLoadDatabases();
        SingletonRegister.getInstance().add(this);
    	
    }
    
    private void preLoadDatabases() throws InitializeException {
    	DerbyController.startDerby(rdbmsProps, fwCat);
    }
    
    /**
     * Reads the XML configuration
     * @throws InitializeException
     */
    private void readConfig() throws InitializeException {
    	String configPath = null;
    	// When the dravivio.common.db.junit system property is set, the path comes from system
    	// properties; otherwise it comes from the current application profile. Both fall back to
    	// DEF_CONFIG_FILE_NAME.
    	if(null == System.getProperty("dravivio.common.db.junit")) {
    		configPath = ApplicationRunner.getCurrentProfile().getProperty(CONFIG_FILE_PROP, DEF_CONFIG_FILE_NAME);    		
    	}else{
    		configPath = System.getProperty(CONFIG_FILE_PROP, DEF_CONFIG_FILE_NAME);
    	}
    	File tester = new File(configPath);
    		
    		if(fwCat.isDebugEnabled())fwCat.debug("Initializing persistency layer from " + tester.getAbsolutePath());
    		initSource = tester.getAbsolutePath();
    		if(ResourceRepository.getInstance().exists(tester)) {
    			if(ResourceRepository.getInstance().isFile(tester)) {
    				try {			    			
    			    	PersistencyXmlHandler xmlHandler = new PersistencyXmlHandler();
    			    	File p = tester.getParentFile();
    			    	// rdbms.properties is read from the configuration file's directory. For
    			    	// example, ../res/config/persistence.xml gives
    			    	// ../res/config/rdbms.properties.
    			    	p = new File(p, RDBMS_PROPERTIES_NAME);
						InputStream propsIs = ResourceRepository.getInstance().getResourceInputStream(p);
						try {
							rdbmsProps = loadRdbmsProps(propsIs);
						} finally {
							if(null != propsIs) propsIs.close();
						}
						InputStream configIs = ResourceRepository.getInstance().getResourceInputStream(tester);
    			    	InputSource is = new InputSource(configIs);
    			    	try {
    			    	// The defaults are set before parse runs, so they are already in place
    			    	// while the handler processes the document.
    			    	xmlHandler.setDefaultProperties(rdbmsProps);
    			    	XMLReader reader = null;
    			    	try {
    			    		// Try to create a XML Reader using the default class specified
    			    		// in class constants
    			    		reader = XMLReaderFactory.createXMLReader(XML_READER_CLASS);    			    		
    			    	}catch (Exception e) {
    			    		// Not found - use default
    			    		reader = XMLReaderFactory.createXMLReader();
    			    	}
    			    	reader.setContentHandler(xmlHandler);
    			    	// The system id gives the parser a source name for error reports and a
    			    	// base for resolving relative references.
    			    	is.setSystemId("persistency");
    			    	reader.parse(is);
    		        	// The parsed map replaces the empty map created in initialize. The handler
    		        	// is cleaned up only after its map has been taken.
    		        	datasources = xmlHandler.getDatasources();
    		        	xmlHandler.cleanUp();
    			    	} finally {
    			    		if(null != configIs) configIs.close();
    			    	}
    				}catch (SAXException e) {
    					// Rethrow the exception as an InitializeException so we
    					// can handle it and present it to calling framework.
    					throw new InitializeException("Parse error: " + e.getMessage(), e);
    				}catch (IOException e) {
    					throw new InitializeException("I/O Error", e);
    				}
    			}else{
    				// Not a file...
    				throw new InitializeException("Not a file: "+ tester.getAbsolutePath());
    			}
    		}else{
    			// File does not exist
    			throw new InitializeException("Does not exist: " + tester.getAbsolutePath());
    		}
    }
    
    /**
     * Returns empty Properties when the file is missing, and whatever was loaded before a read
     * error, which is logged. Any opened stream is closed.
     */
    public static Properties loadProperties(String file) {
        Properties rc = new Properties();
        File propFile = new File(file);
        
        if(propFile.exists()) {
            FileInputStream fis = null;
            try{
                fis = new FileInputStream(propFile);
                rc.load(fis);
            }catch (Exception e){
                fwCat.error("Could not find " + file, e);
            }finally{
                if(null != fis) {
                    try { fis.close(); } catch (IOException e) { /* ignored */ }
                }
            }
        }
        return rc;
    }
    
	/**
	 * A null stream or a read failure gives empty or partly loaded properties instead of an
	 * exception, so startup continues without relational defaults.
	 */
	private Properties loadRdbmsProps(InputStream is) {
		Properties rc = new Properties();
		try {
			if(null != is) {
				rc.load(is);
			}
		}catch (Exception e) {
			fwCat.warn("Unable to read RdbmsProps", e);
		}
		return rc;
	}
    
	/**
	 * Synchronized so that concurrent first calls build only one instance. If construction throws,
	 * instance stays null and the next call tries again.
	 */
	public static final synchronized IXmlPersistency getInstance() throws InitializeException {
	    if(null == instance) {
	        instance = new Storage();
	    }
	    return instance;
	}
    
	/**
	 * Bypasses the datasource map and asks the XML:DB DatabaseManager directly. An unknown URI
	 * returns null after a warning.
	 */
	public Collection getCollection(String uri) throws XMLDBException {
		Collection rc = null;
		accessCat.info("Collection being accessed directly: " + uri);
		rc = DatabaseManager.getCollection(uri);
		if(null == rc) {
			accessCat.warn("No such collection: " + uri);
		}
		return rc;
	}
    
    public Database getDatabaseByUri(String uri) throws XMLDBException {
        Database rc = null;
        accessCat.info("Database being accessed directly: " + uri);
        Database[] dbs = DatabaseManager.getDatabases();
        // Stops at the first registered database that accepts the URI, so registration order
        // decides between several candidates.
        for(int i = 0; i < dbs.length && null == rc; i++) {
            Database database = dbs[i];
            if(database.acceptsURI(uri)) {
                rc = database;
            }
        }
        if(null == rc) {
        	accessCat.warn("No such database: " + uri);
        }
        return rc;
    }
	
	public Document getDocument(String storageId, String path) throws XMLDBException {
		Document rc = null;
		// getDatasource throws XMLDBException for an unknown storage id, so that error reaches the
		// caller of this method and of the other forwarding methods.
		Datasource ds = getDatasource(storageId);
		if(null != ds) rc = ds.getDocument(storageId, path);
		return rc;
	}
	
	public String getResourceAttributeString(String storageId, String xpath) throws XMLDBException {
		String rc = null;
		Datasource ds = getDatasource(storageId);
		if(null != ds) rc = ds.getResourceAttributeString(storageId, xpath);
		return rc;
	}
    
    @Override
    public String domToString(Node node) {
        return XmlHelper.domToString(node);
    }
    
	public Resource getResource(String storageId, String path) throws XMLDBException {
	    Resource rc = null;
	    Datasource ds = getDatasource(storageId);
	    if(null != ds) {
	    	rc = ds.getResource(storageId, path);
	    }else{
	    	fwCat.warn("No such datasource: '" + storageId + "', when looking for resource '" + path + "'");
	    }
	    return rc;
	}
	
	public void setResource(String storageId, String path, Resource resource, boolean overwrite) throws XMLDBException {
	    Datasource ds = getDatasource(storageId);
	    if(null != ds) {
	    	ds.setResource(storageId, path, resource, overwrite);
	    }
	}
	
	public void setDocument(String storageId, String path, Document doc, boolean overwrite) throws XMLDBException {
	    Datasource ds = getDatasource(storageId);
	    if(null != ds) {
	    	ds.setDocument(storageId, path, doc, overwrite);
	    }
	}
	
	public void setDocument(String storageId, String path, String xml, boolean overwrite) throws XMLDBException {
	    Datasource ds = getDatasource(storageId);
	    if(null != ds) {
	    	ds.setDocument(storageId, path, xml, overwrite);
	    }
	}
	
	public void setBinaryResource(String storageId, String path, BinaryResource item, boolean overwrite) throws XMLDBException {
	    Datasource ds = getDatasource(storageId);
	    if(null != ds) {
	    	ds.setBinaryResource(storageId, path, item, overwrite);
	    }
	}
	
	public void setBinaryResource(String storageId, String path, Serializable item, boolean overwrite) throws XMLDBException {
	    Datasource ds = getDatasource(storageId);
	    if(null != ds) {
	    	try{    			
	    		ds.setBinaryResource(storageId, path, item, overwrite);
	    	}catch (IOException e) {
				writeCat.warn("Serialization error", e);
				// Serialization failures are logged together with their cause, then rethrown as
				// XMLDBException code 1, whose message carries only the storage id and path.
				throw new XMLDBException(1, "Unable to serialize item into [" + storageId + "]/" + path + " - check log for more info.");
	    	}
	    }
	}
	
    public void setBinaryResource(String storageId, String path, byte[] item, boolean overwrite) throws XMLDBException {
        Datasource ds = getDatasource(storageId);
        if(null != ds) {
            ds.setBinaryResource(storageId,path, item, overwrite);
        }
    }    
	
	 /**
	  * Sets binary data to the storage through the datasource.
	  * @param storageId the id of the datasource
	  * @param path the path where to save the object
	  * @param item the object to store
	  * @param overwrite whether to overwrite any previous object
	  * @throws XMLDBException in case of errors
	  */
	 public void setBinaryResource(String storageId, String path, Object item, boolean overwrite) throws XMLDBException {
	     Datasource ds = getDatasource(storageId);
	     if(null != ds) {
	         ds.setBinaryResource(storageId,path, item, overwrite);
	     }else{
	         throw new XMLDBException(401, "Datasource not found: '" + storageId + "'");
	     }
	 }    
	
    public void setBinaryResource(String storageId, String path, InputStream item, boolean overwrite) throws XMLDBException {
        Datasource ds = getDatasource(storageId);
        if(null != ds) {
            ds.setBinaryResource(storageId,path, item, overwrite);
        }
    }    
    
    public org.xmldb.api.modules.BinaryResource getBinaryResource(String storageId, String resource) throws XMLDBException {
        org.xmldb.api.modules.BinaryResource rc = null;
        Resource res = getResource(storageId, resource);
        // A resource of any other type yields null rather than a ClassCastException.
        if(null != res && "BinaryResource".equals(res.getResourceType())) {
            rc = (org.xmldb.api.modules.BinaryResource)res;
        }
        return rc;
    }
	
	public ResourceSet queryXmlDb(String storageId, String query) throws XMLDBException {
	    Datasource ds = getDatasource(storageId);
	    ResourceSet rc = null;
	    if(null != ds) {
	    	// Queries without a prefix default to xpath
	    	if(!(query.startsWith("sql:") || query.startsWith("xpath:"))) {
	    		query = "xpath:" + query;
	    	}
	    	rc = ds.queryXmlDb(storageId, query);
	    }
	    return rc;
	}	
	
	public AxxIterator query(String storageId, String query) throws XMLDBException {
	    Datasource ds = getDatasource(storageId);
	    AxxIterator rc = null;
	    if(null != ds) {
	    	// Queries without a prefix default to xpath
	    	if(!(query.startsWith("sql:") || query.startsWith("xpath:"))) {
	    		query = "xpath:" + query;
	    	}
	    	rc = ds.query(storageId, query);
	    }
	    return rc;
	}		
	
	public AxxIterator queryResource(String storageId, String resource, String query) throws XMLDBException {
	    Datasource ds = getDatasource(storageId);
	    AxxIterator rc = null;
	    if(null != ds) {
	    	// Queries without a prefix default to xpath
	    	if(!(query.startsWith("sql:") || query.startsWith("xpath:"))) {
	    		query = "xpath:" + query;
	    	}
	    	rc = ds.queryResource(storageId, resource, query);
	    }
	    return rc;
	}	
	
	public ResourceSet queryXmlDbResource(String storageId, String resource, String query) throws XMLDBException {
	    Datasource ds = getDatasource(storageId);
	    ResourceSet rc = null;
	    if(null != ds) {
	    	// Queries without a prefix default to xpath
	    	if(!(query.startsWith("sql:") || query.startsWith("xpath:"))) {
	    		query = "xpath:" + query;
	    	}
	    	rc = ds.queryXmlDbResource(storageId, resource, query);
	    }
	    return rc;
	}
	
	public List getCollectionsForStorage(String storageId) throws XMLDBException {
	    List rc = null;
        Datasource ds = getDatasource(storageId);
        if(null != ds) {
            rc = ds.getCollectionsForStorage(storageId);
        }
	    
	    return rc;
	}
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        
        sb.append(this.getClass().getName());
        sb.append(" initialized from " + initSource);
        
        sb.append("\nDatasource chains   :");
        // Reads the map under its lock, the same way the other accessors do.
        synchronized (datasources) {
            if(0 == datasources.size()) {
                sb.append("\n - (none)");
            }else{
                java.util.Collection c = datasources.values();
                Iterator it = c.iterator();
                while(it.hasNext()) {
                    Datasource datasource = (Datasource)it.next();
                    sb.append("\n - " + datasource.toString());
                }
            }
        }
        sb.append("\nDatabaseManager     : " + DatabaseManager.class.getName());
        sb.append("\nRegistered databases: ");
        Database[] databases = DatabaseManager.getDatabases();
        for(int i = 0; i < databases.length; i++) {
            sb.append("\n - ");
            sb.append(databases[i].toString());
        }
        
        sb.append("\n");
        return sb.toString();
    }
	
	@Override
	public Datasource getDatasource(String storageId) throws XMLDBException {
		Datasource rc = null;
		// The map is null only after cleanUp, so that case is reported with its own vendor code
		// 666 to tell it apart from an unknown id.
		if(null != datasources) {
			synchronized (datasources) {
				rc = (Datasource)datasources.get(storageId);
			}
			if(null == rc) {
				throw new XMLDBException(1, "No such datasource: '" + storageId + "'.");
			}
		}else{
		    // This is a nasty error - datasource list is null
			throw new XMLDBException(1, 666, "Datasource list was null???");
		}
		return rc;
	}
	
	public AxxIterator getPersistentProperties() {
		AxxIterator it = null;
		try{			
			// Returns null when the sys_prop datasource is missing or the query fails; the error
			// is logged.
			it = query("sys_prop", "sql:select * from sys_prop");
		}catch (Exception e) {
			rootCat.error("Could not load system properties", e);
		}
		return it;
	}
	
	public List getDatasourceInfo() {
		// Entries that throw are logged and left out. Examples are a remote datasource without
		// connection info or a driver class that cannot be loaded, so the result can be shorter
		// than the number of datasources.
		List res = new ArrayList(datasources.size());
		synchronized (datasources) {
			Iterator iter = datasources.values().iterator();
			while (iter.hasNext()) {
				try {
					Datasource ds = (Datasource) iter.next();
					String dsName = ds.getName();
					
					DataSourceInfo dsMap = new DataSourceInfo();
					dsMap.put("Data Source", dsName);
					dsMap.put("Description", ds.getDescription());
					
					if (ds.isLocal()) {
						dsMap.put("Storage Backend", "File");
						dsMap.setLocal(true);	
					} else {
						// Only the first connection map is reported for a remote datasource.
						List conInfo = ds.getConnectionInfo();
						Map conMap = (Map)conInfo.get(0);
						
						// Fetching storage backend and JDBC levels.
						String driverClass = (String)conMap.get("connection.class");
						dsMap.put("Storage Backend", getRDMSVendor(driverClass));
						addDriverVersionInfo(dsMap, driverClass);
						
						String url = (String)conMap.get("connection.url");
						dsMap.put("URL", url);
						String user = (String)conMap.get("connection.user");
						dsMap.put("User", user);
					}
					
					res.add(dsMap);
				} catch (Exception e) {
					rootCat.error("Error reading data source information", e);
				}
			}	
		}
		
		return res;
	}
	
	public static String getRDMSVendor(String driverClass) {
		// Matches exact driver class names. A null name throws NullPointerException, and any
		// unlisted name gives DB_UNKNOWN.
		if (driverClass.equals(DRIVER_ORACLE)) {
			return DB_ORACLE;
		} else if (driverClass.equals(DRIVER_HSQL)) {
			return DB_HSQL;
		} else if (driverClass.equals(DRIVER_MYSQL)) {
			return DB_MYSQL;
		} else if (driverClass.equals(DRIVER_DERBY)) {
			return DB_DERBY;
		} 
		
		return DB_UNKNOWN;
	}

	/** 
	 * Returns a String array with the supported vendors.
	 */
	public static String[] getSupportedRDBMSVendors() {
		return new String[] {DB_DERBY, DB_MYSQL, DB_ORACLE, DB_HSQL};  
	}
	
	private void addDriverVersionInfo(Map map, String driverClass) throws ClassNotFoundException {
		if (driverClass != null) {
			// Loading the class runs the driver's static initializer, which for JDBC drivers
			// registers the driver with DriverManager so the loop below can find it. A class
			// missing from the classpath throws ClassNotFoundException.
			Class.forName(driverClass);
			Enumeration drivers = DriverManager.getDrivers();

			while(drivers.hasMoreElements()) {
				Driver d = (Driver)drivers.nextElement();
				if ( d.getClass().getName().equals(driverClass)) {
					// Records the version as major.minor; for example, a driver reporting 10 and
					// 14 gives 10.14. If several drivers share the class name, the last one found
					// wins.
					map.put("JDBC Version", "" +
						d.getMajorVersion() + "." +
						d.getMinorVersion());
				}
			}
		}
	}
	
	/**
	 * Each datasource is cleaned up before the map is cleared. Afterwards getDatasource on this
	 * instance throws, and getInstance creates a new Storage.
	 */
	public synchronized void cleanUp() {
	    fwCat.info("Closing down persistency layer...");
	    if(null != datasources) {
	        synchronized (datasources) {
	            java.util.Collection dSs = datasources.values();
	            Iterator it = dSs.iterator();
	            while(it.hasNext()) {
	                Datasource ds = (Datasource)it.next();
	                ds.cleanUp();
	            }
	            datasources.clear();
	        }
	        datasources = null;
	    }
	    instance = null;
        Database[] dbs = DatabaseManager.getDatabases();
        for(int i = 0; i < dbs.length; i++) {
            try {
                if(fwCat.isDebugEnabled())fwCat.debug("Closing database " + dbs[i].getName());
                // Every database registered with DatabaseManager is deregistered, including ones
                // this class did not create. A failure is logged and the loop continues.
                DatabaseManager.deregisterDatabase(dbs[i]);
            }catch (XMLDBException e) {
                fwCat.error("Exception occurred during close operation.", e);
            }
        }
        // Derby is stopped last, with the same properties that were used to start it.
        DerbyController.stopDerby(rdbmsProps, fwCat);
        
	}
	
	/**
	 * @return a DirectoryView that represents the resources in the
	 * 	given storage id
	 */
	public static DirectoryView getDirectoryView(String storageId) {
		// Creates a new view on each call and does not need a Storage instance.
		return new DirectoryViewImpl(storageId);
	}
    
}
