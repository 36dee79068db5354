package no.dravivio.common.db.xmldb.rdbms;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import no.dravivio.common.Logger;

/**
 *
 * Title: DatabaseImpl<br />
 * Description: Implementation of the XML:DB:API database interface. This class represents a driver-specific
 * database. It uses a simple mapping of Property objects to parse connection strings.<br />
 */
public class DatabaseImpl extends org.xmldb.api.sdk.SimpleDatabase {

    /** Root property for JDBC plugins.*/
    public final static String PLUGIN_PROPERTY_ROOT="plugin";
    public final static String PROPERTY_CONNECTION_URL="connection.url";
    public final static String PROPERTY_CONNECTION_CLASS="connection.class";
    /**
     * Read per storage id as "<storageId>.connection.appendXmldbName". CollectionImpl strips this
     * constant up to its first dot to match the stripped connection keys.
     */
    public final static String PROPERTY_CONNECTION_APPEND_NAME="connection.appendXmldbName";

    /** Handles to all collections available*/
    private HashMap plugins;
    /** Map of collections to support on this base connection*/
    private Properties props;
    /* name of database */
    private String INSTANCE_NAME="axxrdbms";

    static {
        // Sets the conformance level inherited from SimpleDatabase for every instance, when the
        // class loads.
        CONFORMANCE_LEVEL = "1";
    }

    /**
     * Access method for the name of this database implementation.
     * @return String with the database name.
     */
    public String getName()
    {
        return INSTANCE_NAME;
    }

    /** Initialize the instance of a Database. */
    public DatabaseImpl() {
        props = new Properties();
    }

    /**
     * Get a collection from the current database connection. The collection name is the part of the uri
     * following '://', and is mapped to a storage id through the database properties.
     * @param uri the uri of the collection to retrieve.
     * @param username not used.
     * @param password not used.
     * @throws XMLDBException ErrorCodes.NO_SUCH_DATABASE if the connection class or url is not configured for the storage id.
     * @return the Collection.
     */
    public synchronized org.xmldb.api.base.Collection getCollection(String uri, String username, String password)
            throws org.xmldb.api.base.XMLDBException {
        // extract collection name
        String collectionName = uri.substring(uri.indexOf("://")+3);
        String storageId = props.getProperty(collectionName);
        // instantiate a collection
        CollectionImpl rc = null;
        // validate configuration
        if (!props.containsKey(storageId+"."+PROPERTY_CONNECTION_CLASS) || !props.containsKey(storageId+"."+PROPERTY_CONNECTION_URL)) {
            throw new org.xmldb.api.base.XMLDBException(
                    org.xmldb.api.base.ErrorCodes.NO_SUCH_DATABASE,
                    "Insufficient JDBC connection configuration!\n"+
                    storageId+"."+PROPERTY_CONNECTION_CLASS+": "+props.get(storageId+"."+PROPERTY_CONNECTION_CLASS)+
                    "\n"+
                    storageId+"."+PROPERTY_CONNECTION_URL+": "+props.get(storageId+"."+PROPERTY_CONNECTION_URL));
        }
        else {
            // configuration found
            // remove prefix, load properties
            Properties pluginProps = extractPluginProperties(storageId+".plugin");
            // Each call builds a new CollectionImpl and loads and opens its plugins again.
            Properties connectionProps = extractConnectionProperties(storageId);
            // create the collection w/connection properties
            rc = new CollectionImpl(this, collectionName,
                    props.getProperty(storageId+"."+PROPERTY_CONNECTION_URL),
                    props.getProperty(storageId+"."+PROPERTY_CONNECTION_CLASS),
                    connectionProps, pluginProps);
        }
        return rc;
    }

    /** Extract properties from the configuration properties that are located within <storageid>.connection.* . << beware of the dots !!!
     * Grab all connection elements and strip them of prefix tokens, then return in a property set.
     * Assumes programmer accepts the responsibility of local hits not overshadowing any storage props
     * @param collectionName the storage id used as key prefix
     * @return the connection properties with the two leading key tokens stripped
     */
    private Properties extractConnectionProperties(String collectionName) {
        Properties rc = new Properties();
        Enumeration en = props.keys();
        // loop through all keys
        while (en.hasMoreElements()) {
            String k = (String)en.nextElement();
            // compare to see a 'start with' is sufficient
            if (k.startsWith(collectionName+".connection.")) {
                // strip two levels deep
                String newKey = k.substring(k.indexOf('.', k.indexOf('.')+1)+1);
                rc.put(newKey, props.get(k));
            }
        }
        return rc;
    }

    /** This method extracts Properties from 'props' identified by a 'startsWith' comparison.
     * @param propPrefix String used as selector in a 'keySet.startsWith(propPrefix)'.
     * @return Properties filtered out from 'props', with the first key token and its dot stripped
     */
    private Properties extractPluginProperties(String propPrefix) {
        Properties rc = new Properties();
        // filter and transfer all plugin properties
        Enumeration en = props.keys();
        while (en.hasMoreElements()) {
            String key = (String)en.nextElement();
            if (key.startsWith(propPrefix)) {
                // strip one token from the key
                String strippedKey = key.substring(key.indexOf('.')+1);
                rc.setProperty(strippedKey, (String)props.get(key));
            }
        }
        return rc;
    }

    private void transferProperties(org.xmldb.api.base.Configurable c, String propPrefix) {
        // walk through the prefixed properties of the 'props'-object and transfer them to the Configurable.
        Properties filtered = extractPluginProperties(propPrefix);
        // loop elements from filtered Properties instance into the Configurable instance
        java.util.Enumeration en = filtered.keys();
        try {
            while (en.hasMoreElements()) {
                String key = (String)en.nextElement();
                c.setProperty(key, (String)props.get(key));
            }
        } catch (org.xmldb.api.base.XMLDBException e) {
            Logger.getLogger().error("Exception occurred", e);
        }
    }

    /**
     * Get the value of a property of the Database (or the underlying DatabaseManager or other).
     * @param name String
     * @throws XMLDBException if an internal error happened trying to evaluate the request.
     * @return the property value or null
     */
    @Override
    public String getProperty(String name) throws org.xmldb.api.base.XMLDBException {
        // redirect to the native Properties instance.
        return props.getProperty(name);
    }

    /**
     * Set the value of a database implementation-dependent property.
     * @param name String
     * @param value String
     * @throws XMLDBException if the property name is not recognized by the Configurable instance, or if the object is not open.
     */
    @Override
    public void setProperty(String name, String value) throws org.xmldb.api.base.XMLDBException {
        // Values written here take effect on the next getCollection. Collections already created
        // keep the settings they were built with.
        props.setProperty(name, value);
    }
}
