package no.dravivio.common.db.xmldb.rdbms;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.db.InitializeException;
import no.dravivio.common.db.PrioritizedCollection;
import no.dravivio.common.db.Storage;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

/**
 * Base class for implementation of relational data base storage plugins.
 */
public abstract class AbstractStorageBackend implements IStorageBackend {
    private static Logger fwCat = Logger.getLogger("common.db.fw.rdbms");
    private Connection connection;
    private Properties config;
    private String name;

    private Collection owner;

    private String conUrl;
    private Properties conProps;
    /**
     * Closes a connection off the caller's thread so close(false) does not block. Failures are
     * only logged.
     */
    private class Shutdown implements Runnable {
        private Connection c;
        public Shutdown(Connection c) {
            this.c = c;
        }

        public void run() {
            try {
                this.c.close();
            } catch (SQLException e) {
                Logger.getLogger().error("Exception when closing connection asynchronously", e);
            }
        }
    }

    private int maxRowsInResultset = 10000;

    public int getMaxRowsInResultset() {
        return maxRowsInResultset;
    }

    public void setMaxRowsInResultset(int maxRowsInResultset) {
        this.maxRowsInResultset = maxRowsInResultset;
    }

    /**
     * The connection is opened before config is stored. If that fails, config stays unset and the
     * subclass configure(Properties) is never called.
     */
    public void configure(Properties conProp, Properties config) {
        conUrl = (String) config.get("connection.url");
        conProps = conProp;
        try {
            this.connection = createConnection();
        } catch (SQLException e) {
            Logger.getLogger().error("Exception occurred when creating JDBC connection: " + conUrl, e);
            // Only this exact driver message becomes IllegalStateException. Every other connection
            // failure is wrapped in RuntimeException.
            if (e.getMessage().equals("The database is already in use by another process")) {
    	        throw new IllegalStateException(e.getMessage());
            }
            throw new RuntimeException(e);
        }
        // Stored before the subclass hook runs, so the hook can use both getConfig() and
        // getConnection().
        this.config = config;

        configure(this.config);
    }

    /**
     * Opens a new connection on each call, using the URL and properties saved by configure(). The
     * stored connection field is not touched.
     */
    public Connection createConnection() throws SQLException {
        Connection rc = null;
        try {
            rc = DriverManager.getConnection(conUrl, conProps);        
        } catch (SQLException e) {
            // MySQL error codes 414 and 1044 point to a wrong database name
            if (414 == e.getErrorCode() || 1044 == e.getErrorCode()) {
                // The replacement keeps the SQL state and error code. It names the config file
                // from the "dravivio.common.db.config" system property, or the default path.
                throw new SQLException("Error creating connection; the exception had error code "
                        + e.getErrorCode() + ", for MySQL this might imply that a " 
                        + "database name mismatch - please review the database name "
                        + " used in " + System.getProperty("dravivio.common.db.config", 
                                                           "../res/config/persistence.xml") 
                        + ", noting that database names in MySQL is case-sensitive",
                        e.getSQLState(), e.getErrorCode());
            } else {
                throw e;
            }
        }
        // Server and driver details are logged only for the first connection this instance opens.
        if (null != rc && !this.logged ) {
            DatabaseMetaData meta = rc.getMetaData();
            this.fwCat.info(
                    "RDBMS plugin [" + this.name + "] connected."
                            + "\nServer  : '" + meta.getDatabaseProductName() 
                            + "' version " + meta.getDatabaseProductVersion()
                            + "\nDriver  : '" + meta.getDriverName() 
                            + "' version " + meta.getDriverVersion() 
                            + "\nJDBC URL: '" + meta.getURL() + "'");
            this.logged  = true;
        }
        return rc;
    }

    private boolean logged = false;

    protected abstract void configure(Properties config);

    /**
     * With auto-commit off, pending work is committed before closing. If waitForCompletion is
     * false, the close runs on a daemon thread, so JVM exit does not wait for it.
     */
    public void close(boolean waitForCompletion) {
        if (null != this.connection) {
            try {
                if (!this.connection.isClosed()) {
                    if (! connection.getAutoCommit()) {
                        this.connection.commit();
                    }
                    if (waitForCompletion) {
                        this.connection.close();
                    } else {
                        Thread closeThread = new Thread(new Shutdown(connection), "JdbcTermination-" + getName());
                        closeThread.setDaemon(true);
                        closeThread.start();
                    }
                }
            } catch (SQLException e) {
                Logger.getLogger().warn("Exception when closing connection for RDBMS plugin " + getName(), e);
            }
            // Cleared even when commit or close threw, so a later open() reports "No JDBC
            // connection!".
            this.connection = null;
        }
    }

    /**
     * Needs a live connection. The schema is created only when assertSchema() returns false. The
     * method returns true or throws.
     */
    public boolean open() throws SQLException, InitializeException {
        boolean rc = false;

        if (null == this.connection) {
            throw new InitializeException("RdbmsPlugin (" + this.getName() + "): No JDBC connection!");
        } else if (this.connection.isClosed()) {
            throw new InitializeException("RdbmsPlugin (" + this.getName() + "): JDBC connection closed!");
        }

        rc = assertSchema();
        if (! rc) {
            rc = createSchema();
            if (! rc) {
                throw new InitializeException("RdbmsPlugins (" + this.getName() + "): " +
                        "createSchema() returnes false");
            }
        }

        return rc;
    }

    private boolean createSchema() throws InitializeException {
        Logger.getLogger().info("Creating schema for plugin '" + getVersionString() + "/" + getName() + "'");
        boolean rc = false;
        String[] createStatements = this.getCreateStatements();
        // A null or empty statement list is an error, not a no-op.
        if (null != createStatements && 0 < createStatements.length) {
            Connection con = this.getConnection();
            for (int i = 0; i < createStatements.length; i++) {
                String create = createStatements[i];
                Statement stmt = null;
                try {
                    // Statements run in the given order. The first failure stops the run and
                    // reports the failing statement text.
                    stmt = con.createStatement();
                    if (fwCat.isDebugEnabled()) {
                        fwCat.debug(getName() + ": execute '" + create + "'");
                    }
                    // True means the statement produced a result set, which is only logged as
                    // metadata.
                    if (stmt.execute(create)) {
                        ResultSet rs = stmt.getResultSet();
                        Logger.getLogger().info(getName() + ": " +
                                "Statement produces complex result " +
                                "- showing metadata");
                        while (rs.next()) {
                            Logger.getLogger().info(getName() + ": " + rs.getMetaData());
                        }
                    } else {
                        if (fwCat.isDebugEnabled()) {
                            fwCat.debug(getName() + ": update count = " + stmt.getUpdateCount());
                        }
                    }
                } catch (SQLException se) {
                    throw new InitializeException("Failed to execute statement: " + create, se);
                } finally {
                    // Closing the statement also closes its result set.
                    if (null != stmt) {
                        try {
                            stmt.close();
                        } catch (SQLException e) {
                            fwCat.warn(getName() + ": Exception when closing statement", e);
                        }
                    }
                }
            }
            rc = true;
        } else {
            throw new InitializeException("RdbmsPlugin (" + this.getName() + "): " +
                    "No create statements!\n" +
                    "Cannot create schema!");
        }
        return rc;
    }

    /**
     * Assert that the schema for this plugin is in place.
     * 
     * @return true if schema assertion is OK, false otherwise
     * @throws SQLException
     *             if verification of schema encounters problems
     */
    public abstract boolean assertSchema() throws SQLException;

    /**
     * Provider of schema creation statements.
     * 
     * These statements should create the entire schema. All statements will be
     * executed in the order they are returned by this method.
     * 
     * @return array of statements to create the plugin schema.
     */
    protected abstract String[] getCreateStatements();

    /**
     * Getter for the property connection.
     * 
     * @return Value of the property connection.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Setter for the property connection.
     * 
     * @param connection
     *            New value of the property connection.
     */
    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * Getter for the property config.
     * 
     * @return Value of the property config.
     */
    public Properties getConfig() {
        return config;
    }

    /**
     * Reads the URL stored in the config passed to configure().
     */
    public String getVendor() {
        Properties p = getConfig();
        String url = (String) p.get("connection.url");
        return getVendor(url);
    }

    /**
     * Extracts the vendor part between the first two colons of a JDBC URL.
     * 
     * @param url JDBC URL
     * @return vendor name, or null if none is found
     */
    public static String getVendor(String url) {
        String vendor = null;
        if (url != null && !url.equals("")) {
            int start = url.indexOf(':');
            if (start != -1) {
                start++;
                int end = url.indexOf(':', start);
                if (end != -1) {
                    vendor = url.substring(start, end);
                }
            }
        }
        return vendor;
    }

    /**
     * Dispatch is by the resource type string. Any type other than XMLResource or BinaryResource
     * throws IllegalArgumentException.
     */
    public boolean delete(Resource resource) throws SQLException, IllegalArgumentException, XMLDBException {
        boolean rc = false;
        if ("XMLResource".equals(resource.getResourceType())) {
            rc = deleteXml((XMLResource) resource);
        } else if ("BinaryResource".equals(resource.getResourceType())) {
            Object victim = null == resource ? null : resource.getContent();
            rc = deleteBinary(resource.getId(), victim);
        } else {
            throw new IllegalArgumentException("Unknown resource type: " + resource.getResourceType());
        }
        return rc;
    }

    protected abstract boolean deleteBinary(String name, Object object) throws SQLException, IllegalArgumentException;

    protected abstract boolean deleteXml(XMLResource resource) throws SQLException, IllegalArgumentException;

    /**
     * Dispatch is by the resource type string, as in delete(). Binary resources are passed on by
     * id and content.
     */
    public boolean insert(Resource resource, boolean overwrite) throws SQLException, IllegalArgumentException, XMLDBException {
        boolean rc = false;
        if ("XMLResource".equals(resource.getResourceType())) {
            rc = insertXml((XMLResource) resource, overwrite);
        } else if ("BinaryResource".equals(resource.getResourceType())) {
            Object content = resource.getContent();
            rc = insertBinary(resource.getId(), content, overwrite);
        } else {
            throw new IllegalArgumentException("Unknown resource type: " + resource.getResourceType());
        }
        return rc;
    }

    /**
     * Test the provided class name against the set of supported classes.
     * 
     * @param inClass
     *            name to check
     * @return true if the provided class is found in the list returned by
     *         calling getSupportedClasses(), false otherwise
     * @see #getSupportedClasses()
     */
    private boolean checkClass(String inClass) {
        boolean rc = false;
        String[] classes = this.getSupportedClasses();
        // Exact, case-sensitive comparison. The loop stops at the first match.
        for (int i = 0; i < classes.length && !rc; i++) {
            String tst = classes[i];
            rc = tst.equals(inClass);
        }
        return rc;
    }

    /**
     * Insert a binary object.
     * 
     * @param name
     *            name of the object
     * @param object
     *            the object to insert
     * @param overwrite
     *            if true, insert new content even if old content exists,
     *            otherwise do not insert if old content exits
     * @return true if successful insert, false otherwise
     * @throws SQLException
     *             if problems occur during insert
     * @throws IllegalArgumentException
     *             if the object is of a class that is not deemed supported by
     *             this plugin.
     */
    protected abstract boolean insertBinary(String name, Object object, boolean overwrite) throws SQLException,
            IllegalArgumentException;

    protected abstract boolean insertXml(XMLResource resource, boolean overwrite) throws SQLException;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The single-argument form always overwrites existing content.
     */
    public boolean insert(Resource resource) throws SQLException, IllegalArgumentException, XMLDBException {
        return insert(resource, true);
    }

    public ResultSet query(String sql) throws SQLException, IllegalArgumentException, XMLDBException {
        ResultSet rc = null;
        rc = doQuery(sql);
        return rc;
    }

    protected abstract ResultSet doQuery(String sql) throws SQLException, IllegalArgumentException;

    public Collection getCollection() {
        return owner;
    }

    public void setCollection(Collection owner) {
        this.owner = owner;
    }

    /**
     * Returns a human-readable description of the supplied exception,
     * including its SQL state, message and vendor error code.
     * 
     * @param ex
     *            exception to inspect
     * @return exception description
     */
    public StringBuffer getMessage(SQLException ex) {
        // The parts are appended without separators between them.
        StringBuffer sb = new StringBuffer();
        sb.append("SQLState: " + ex.getSQLState());
        sb.append("Message: " + ex.getMessage());
        sb.append("Vendor: " + ex.getErrorCode());
        return sb;
    }

    /**
     * A failure while checking isClosed() is reported as "not connected".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append(this.getName());
        sb.append("] ");
        sb.append(this.getVersionString());
        boolean addUnconnected = true;
        try {
            if (null != this.connection && !this.connection.isClosed()) {
                sb.append(" - connected to: ");
                sb.append(this.connection.toString());
                addUnconnected = false;
            }
        } catch (SQLException e) {
        }
        if (addUnconnected) {
            sb.append(" - not connected.");
        }
        return sb.toString();
    }
    
    protected String getString(Map rs, String key) {
    	String s = (String) rs.get(key);
    	// The upper-case key is tried when the given key has no value, so maps keyed by upper-case
    	// column names also resolve.
    	s = (s == null) ? (String) rs.get(key.toUpperCase()) : s;
    	if (s == null) {
    		// missing values are returned as empty strings
    		s = "";
    	}
        return s;
    }
    
    /**
     * An absent value and a stored zero both return 0.
     */
    protected long getLong(Map rs, String key) {
    	Number l = (Number) rs.get(key);
    	if (l == null) {
    		// fall back to the upper-case key
    		l = (Number) rs.get(key.toUpperCase());
    	}
        if (l == null) {
        	return 0;
        }
        else {
        	return l.longValue();
        }
    }
    
    protected int getInt(Map rs, String key) {
    	Number l = (Number) rs.get(key);
    	if (l == null) {
    		// fall back to the upper-case key
    		l = (Number) rs.get(key.toUpperCase());
    	}
        if (l == null) {
        	return 0;
        }
        else {
        	// Wider values are narrowed by intValue().
        	return l.intValue();
        }
    }

    protected short getShort(Map rs, String key) {
    	Number l = (Number) rs.get(key);
    	if (l == null) {
    		// fall back to the upper-case key
    		l = (Number) rs.get(key.toUpperCase());
    	}
        if (l == null) {
        	return 0;
        }
        else {
        	// Values outside the short range wrap. For example, 70000 gives 4464.
        	return l.shortValue();
        }
    }
    
    /**
     * Convenience to lookup the StoragePlugin (e.g. RdbmsStoragePlugin) by its name. The name must correspond to a collection source that exists in the map 
     * of storage/sources
     *  
     * @param storageId  Identifier of the storageId we are looking for
     * @return  the AbstractStorageBackend instance
     */
    public static AbstractStorageBackend getDBPlugin(String storageId){
        // Uses only the first collection registered for storageId and looks up a plugin under that
        // same name.
        AbstractStorageBackend storagePlugin = null;
        
        try {
            
            List l = Storage.getInstance().getCollectionsForStorage(storageId);
            PrioritizedCollection pc = (PrioritizedCollection)l.get(0);
            pc.getResourceCount();
            Collection coll = pc.getCollection();
            // If the first collection is not a CollectionImpl, storagePlugin stays null and the
            // lookup ends in "not found".
            if(coll instanceof CollectionImpl){
                CollectionImpl collImpl = (CollectionImpl)coll;
                storagePlugin = (AbstractStorageBackend)collImpl.getPluginByName(storageId);
            }
        } catch (Exception e) {
            // Any lookup failure, including an empty collection list, becomes RuntimeException.
            // Only the message is kept, not the cause.
            throw new RuntimeException("Storage " + storageId + " not found :" + e.getMessage());
        }
        if (storagePlugin == null){
            throw new RuntimeException("Storage " + storageId + " not found");
        } else {
            return storagePlugin;
        }
    
        
    }
}
