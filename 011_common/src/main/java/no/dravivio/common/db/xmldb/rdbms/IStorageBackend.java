package no.dravivio.common.db.xmldb.rdbms;

import java.sql.ResultSet;
import java.util.Properties;

import org.xmldb.api.base.Resource;

/**
 *
 * Title: IStorageBackend<br>
 * Description: Abstract declaration of the plugin API.<br />
 */
public interface IStorageBackend {

    /** The label for 'select' operation statements in a properties object. */
    public static final String SELECT_STATEMENT="SRC_SQL_QUERY";

    /** Part of the configuration procedure. Uses a separated Properties structure that is to
     * hold all plugin-specific properties held in the full structure.
     * @param connectionProps java.util.Properties
     * @param pluginConfig java.util.Properties
     */
    public void configure(Properties connectionProps, Properties pluginConfig);
	
    /** Configure after the previous method call. */
    public void postConfigure(Properties pluginConfig);
	
    /** Get a list of supported classes. Each class shall be listed fully. */
    public String[] getSupportedClasses();
	
    /** Retrieve implementation version information. 
     * @return String that helps identify the plugin version used.
     */
    public String getVersionString();

    /** 
     * Get the name of the plugin. Used to extract properties specific to this plugin.
     * @return String that identifies the plugin and its configuration properties.
     */
    public String getName();

    /** 
     * Sets the <tt>name</tt> of the plugin, as per the wildcard key string in the configuration file.
     * @param name String
     */
    public void setName(String name);

    /** Open the plugin. This method is also responsible for making sure that the
     * plugin supports insertion of all classes configured for it, meaning that
     * any DDL is performed at startup. This method
     * is called before this backend goes online.<br />
     * Method assumes configure() has performed prior to this event.
     * @return true if opened successfully for all supported storage classes.
     */
    public boolean open() throws java.sql.SQLException, no.dravivio.common.db.InitializeException;

    /** Close the backend. */
    public void close(boolean doSubClose);

    /** Insert a resource. It assumes the resource is resolvable to an accurate mapping for the
     * backend storage mechanism.
     * @param res an org.xmldb.api.base.Resource.
     * @param doSubInsert boolean
     * @return true if insert successful
     */
    public boolean insert(org.xmldb.api.base.Resource res, boolean doSubInsert)
            throws java.sql.SQLException, java.lang.IllegalArgumentException, org.xmldb.api.base.XMLDBException;
	
    /** Insert a resource as above.
     * @param res Resource
     * @return boolean result
     */
    public boolean insert(org.xmldb.api.base.Resource res)
            throws java.sql.SQLException, java.lang.IllegalArgumentException, org.xmldb.api.base.XMLDBException;

    /** Delete a resource.*/
    public boolean delete(org.xmldb.api.base.Resource res)
            throws java.sql.SQLException, java.lang.IllegalArgumentException, org.xmldb.api.base.XMLDBException;

    /** Perform a query.
     * @param query String
     * @return the ResultSet, or null if this plugin provides no result
     * @throws SQLException if an exception occurred in this plugin
     * @throws IllegalArgumentException if unable to retrieve a resultset
     */
    public ResultSet query(String query)
            throws java.sql.SQLException, java.lang.IllegalArgumentException, org.xmldb.api.base.XMLDBException;

    /** Get the number of resources present in this collection for the given plugin.
     * @throws java.sql.SQLException
     * @return a count as above
     */
    public int getResourceCount() throws java.sql.SQLException;

    /** Get the resources present in this collection for the given plugin.
     * @throws java.sql.SQLException
     * @return the ids of the resources
     */
    public String[] getResourceList() throws java.sql.SQLException;


    /** Create a unique identifier.
     * @return a String with a unique identifier
     * @throws java.sql.SQLException
     */
    public String createUniqueId() throws java.sql.SQLException;

    /** Set collection owner
     * @param coll org.xmldb.api.base.Collection
     */
    public void setCollection(org.xmldb.api.base.Collection coll);

    /** Get collection owner
     * @return Collection
     */
    public org.xmldb.api.base.Collection getCollection();

    /** Retrieve a resource.
     * @param id String - The ID of the resource to be retrieved.
     * @return the Resource or null
     * @throws java.sql.SQLException
     * @throws java.io.IOException
     * @throws org.xmldb.api.base.XMLDBException
     */
    public Resource getResource(String id) throws java.sql.SQLException, java.io.IOException, org.xmldb.api.base.XMLDBException;

    /** Create a non-resource representation of the Resource content from an underlying RDBMS
     * instance.
     * @param parameters necessary data
     * @return a user POJO, or null
     */
    public Object createObject(java.util.Map parameters)
            throws java.lang.IllegalArgumentException;
}
