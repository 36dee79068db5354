package no.dravivio.bs.log;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;

import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend;
import no.dravivio.common.db.xmldb.rdbms.PluginConfigContainer;
import no.dravivio.il.db.DBTransformer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.security.AxxAccessController;
import no.dravivio.mgt.security.MBeanPermission;

import org.apache.commons.collections.Predicate;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

/**
 * Abstract implementation of a xml:db backend implemented in a RDBMS, that
 * specifies a main table and a special resource for querying distinct elements
 * from the main table.
 */
public abstract class AbstractEventStorage extends AbstractStorageBackend {
    /**
     * The resource id for a special resource that takes a SQL statement as key, 
     * and returns a <code>MOIDList</code> of the distinct elements that matches
     * the SQL statement when getResource() is called on with this key.
     */
    public final static String RES_NE = "queryDistNe";
    
    /**
     * String representing <code>true</code> in the JDBC backend.  
     */
    public static final String TRUE = "1";
    
    /**
     * String representing <code>false</code> in the JDBC backend.
     */
    public static final String FALSE = "0";
	
	/**
	 * A simple date format to be used for converting from/to string represented dates
	 */
    public static final SimpleDateFormat TIMEFORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    /**
     * The permission test to be performed on query results.
     */
    public static final Predicate PERMISSION = new Predicate() {
		public boolean evaluate(Object o) {
			boolean result = false;
			if (o instanceof Notification) {
				Notification notif = (Notification) o;
				MOID moid = (MOID) notif.getSource();
				if (moid.getClassname() == null || moid.getClassname().length() == 0) {
					return false;
				}
				
				MBeanPermission perm = new MBeanPermission(moid, "read");
				result = AxxAccessController.getAccessController().isAllowed(perm);
			}
			return result;
		}
    };

    /**
     * Iterate through the given resultset parsing them as MOIDs and adding them 
     * to a <code>MOIDList</code> for later use.
     * @param rs the resultset of the initial query
     * @see getResource(String key)
     */
    protected MOIDList getNetworkElements(ResultSet rs) throws SQLException {
    	MOIDList moidList = new MOIDList();
		while (rs.next()) {
			MOID ne = new MOID(
					rs.getString(1), // classname
					rs.getString(2), // oid
					new RID(rs.getString(3))); // rid
			moidList.add(ne);
		}
		rs.close();
		return moidList;
	}

    /**
     * default version returns 1.0 but can be overridden in subclasses.
     * @see no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend#getVersionString()
     */
    public String getVersionString() {
		return "1.0";
	}

    /**
     * Stub implementation.
     * @throws SQLException stub
     */
    protected boolean insertXml(XMLResource resource, boolean overwrite) throws SQLException {
        return false;
    }

    /**
     * Stub implementation.
     * @throws SQLException stub
     * @throws IllegalArgumentException stub
     */
    protected boolean deleteXml(XMLResource resource) 
            throws SQLException, IllegalArgumentException {
        return false;
    }

    /**
     * Stub implementation.
     * @throws SQLException stub
     */
    public int getResourceCount() throws SQLException {
        return 0;
    }

    /**
     * Stub implementation.
     * @return <code>null</code>
     * @throws SQLException stub
     */
    public String createUniqueId() throws SQLException {
        return null;
    }

    /**
     * Stub implementation.
     * @return new String[0]
     * @throws SQLException stub
     */
    public String[] getResourceList() 
            throws SQLException {
        return new String[0];
    }

    /**
     * Creates a new binary resource with the given id in the collection.
     * @throws IOException stub
     * @throws SQLException stub
     * @throws XMLDBException stub
     */
    public Resource getResource(String id) 
            throws SQLException, IOException, XMLDBException {
        return getCollection().createResource(id, "BinaryResource");
    }

    /**
     * Check read permission for the class of the given MOID.
     * @param moid the <code>MOID</code> to check
     */
	protected void checkPermissions(MOID moid) {
		MBeanPermission perm = new MBeanPermission(
				moid.getClassname(), "read");
		AxxAccessController.getAccessController().checkPermission(perm);
	}
	
	/**
	 * Retrieves the <code>PluginConfigContainer</code> that holds the configuration
	 * of this plugin using the unique container id.
	 * @return a <code>PluginConfigContainer</code> 
	 * @see #getContainerId()
	 */
	protected PluginConfigContainer getConfigContainer() {
		ConfigManager cm = ConfigManager.Default.lookup();
		PluginConfigContainer cc = (PluginConfigContainer)
				cm.getContainer("database", getContainerId(), true);
		return cc;
	}
	
	/**
	 * The id of the <code>PluginConfigContainer</code> that should be used.
	 * @return <code>"DEFAULT"</code> string, subclasses can override for specific
	 * <code>PluginConfigContainer</code> ids.
	 */
	protected String getContainerId() {
		return "DEFAULT";
	}
	
	/**
	 * Perform a SQL query against the main table of this backend.
	 * @param sql the sql statement to be executed
	 * @return a resultset <code>ResultSet</code>
	 * @throws SQLException if a database access error occurs
	 * @throws IllegalArgumentException never
	 */
	protected ResultSet doQuery(String sql) throws SQLException, IllegalArgumentException {
	    ResultSet rs = null;
	    Statement stmt = getConnection().createStatement();
	    stmt.setMaxRows(getMaxRowsInResultset());
	    if (sql.equals("")) {
	        rs = stmt.executeQuery("SELECT * FROM " + getName() + " ORDER BY " + 
				"EmsTime" + " DESC");
	    } else {
	        DBTransformer trans = new DBTransformer(sql);
	        String normQuery = trans.toString();
	        rs = stmt.executeQuery("SELECT * FROM " + getName() + 
	                " WHERE " + normQuery + " ORDER BY " + 
					"EmsTime" + " DESC");
	    }
        return rs;
	}
	
	/**
	 * Retrieve the SQL statements used to create this backend.
	 * @return the SQL statements used to create this backend
	 */
	protected String[] getCreateStatements() {
        PluginConfigContainer cc = getConfigContainer();
        return cc.getStatements(getName(), null, "create");
	}
}
