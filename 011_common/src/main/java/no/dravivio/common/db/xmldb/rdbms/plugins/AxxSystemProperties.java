package no.dravivio.common.db.xmldb.rdbms.plugins;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.db.Storage;
import no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend;
import no.dravivio.common.db.xmldb.rdbms.PluginConfigContainer;
import no.dravivio.common.msg.CommunicationException;

import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

/**
 * This class has functions for handling of properties that apply to the system.
 * Properties are key/value pairs with an optional comment and are stored in the
 * database in the sys_prop table.
 */

public class AxxSystemProperties extends AbstractStorageBackend {

    /**
     * Index 0 is unused, so indexes 1 to 4 are the key, value, comment and last-update columns.
     */
    public static final String[] DBF = { "", "AxxKey", // name of property
            "AxxValue", // the value that is specified for this key
            "AxxComment", // comment about this property
            "LastUpdate" // date of last modification of this setting
    };

    private static final String TABLE = "sys_prop";
    private static final String STORAGE_ID = "sys_prop";
    /**
     * SimpleDateFormat is not thread-safe, so this instance must not format from two threads at
     * once.
     */
    private final SimpleDateFormat TIMEFORMAT = new SimpleDateFormat(
            "yyyy/MM/dd HH:mm:ss");

    /**
     * Override of method in plugin interface <code>Configurable</code>.
     * 
     * @param config
     *            the configuration properties.
     */
    protected void configure(Properties config) {
    }

    /**
     * Override of method in plugin interface <code>Configurable</code>.
     * 
     * @param config
     *            the configuration properties.
     */
    public void postConfigure(Properties config) {
    }

    /**
     * Tests for existence of database tables.
     * 
     * @return true if all table definitions are OK.
     * @throws java.sql.SQLException
     *             if query fails.
     */
    public boolean assertSchema() throws SQLException {
        // Any exception, including a missing table, yields false. The row with key '-1' need not
        // exist, since only the query has to run.
        Statement stmt = null;
        boolean res = false;
        try {
            stmt = getConnection().createStatement();
            // No row with key '-1' needs to exist. Success means only that the table and key
            // column can be queried.
            stmt.executeQuery("SELECT * FROM " + TABLE + " WHERE " + DBF[1]
                    + " = '-1'");
            res = true;
        } catch (Exception e) {
            // ignore, this might be because the table does not exist
        } finally {
            // A close failure here propagates as SQLException even when the probe itself
            // succeeded.
            if (stmt != null)
                stmt.close();
        }
        return res;
    }

    /* (non-Javadoc)
     * @see no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend#getCreateStatements()
     */
    protected String[] getCreateStatements() {
        // The create statements come from the "database" DEFAULT container, keyed by this
        // backend's name and vendor.
        ConfigManager cm = ConfigManager.Default.lookup();
        PluginConfigContainer cc = (PluginConfigContainer) cm.getContainer(
                "database",
                "DEFAULT", true);
        cc.init();
        return cc.getStatements(getName(), getVendor(), "create");
    }

    /**
     * Get a List of all properties (keys) in the system
     * 
     * @return a List of Strings, with all properties stored in the database. If
     *         no values are present an empty List is returned
     */
    public static List getPropertyNames() {
        List rc = new ArrayList();
        AxxIterator it = null;
        try {
            String sql = "SELECT " + DBF[1] + " FROM " + TABLE + "";
            it = Storage.getInstance().query(STORAGE_ID,
                    "sql:" + sql);
            while (it.hasNext()) {
                // Rows are read one at a time. A row with a null key adds null to the list.
                Object[] res = it.next_n(1);
                if (res != null && res.length > 0) {
                    Map atts = (Map) res[0];
                    rc.add((String) atts.get(DBF[1]));
                }
            }
        } catch (Exception e) {
            // Any failure becomes a CommunicationException. The iterator is closed in every case.
            throw new CommunicationException(
                    "Could not retrieve list of property names from database",
                    e);
        } finally {
            if (it != null)
                it.close();
        }
        return rc;
    }

    /**
     * Get the property values for a specified property (key).
     * 
     * @param key
     * @return the property. If no value is found, null is returned.
     */
    public static String getProperty(String key) throws CommunicationException {
        // A null key returns null without querying the database.
        if (key == null) {
            return null;
        }
        String value = null;
        AxxIterator it = null;
        try {
            String sql = "SELECT * FROM " + TABLE + " WHERE " + DBF[1] + "='"
                    + quote(key) + "'";
            it = Storage.getInstance().query(STORAGE_ID,
                    "sql:" + sql);
            // Only the first matching row is read.
            Object[] res = it.next_n(1);
            if (res != null && res.length > 0) {
                Map atts = (Map) res[0];
                // Null means either no such key or no value column content for it.
                value = (String) atts.get(DBF[2]);
            }
        } catch (Exception e) {
            throw new CommunicationException(
                    "Could not retrieve property with key " + key
                            + " from database", e);
        } finally {
            if (it != null)
                it.close();
        }
        return value;
    }

    /**
     * Set the property values for a specified property (key).
     * 
     * @param key
     */
    public static void setProperty(String key, String value)
            throws CommunicationException {
        // The comment is stored as an empty string.
        setProperty(key, value, "");
    }

    /**
     * Set the property values for a specified property (key). All parameters
     * may be null
     * 
     * @param key
     * @param value
     * @param comment
     */
    public static void setProperty(String key, String value, String comment)
            throws CommunicationException {
        try {
            Map atts = new HashMap();
            atts.put(DBF[1], key);
            atts.put(DBF[2], value);
            atts.put(DBF[3], comment);
            // The id "INSERT" routes to insertBinary, which inserts or updates depending on
            // whether the key already has a value.
            Storage.getInstance().setBinaryResource(STORAGE_ID, "INSERT", atts,
                    false);
        } catch (Exception e) {
            throw new CommunicationException(
                    "Could not set propery with key " + key + " into database",
                    e);
        }
    }

    /**
     * Remove the property associated to the specified key from the database
     * 
     * @param key
     */
    public static void removeProperty(String key) {
        try {
            Map atts = new HashMap();
            atts.put(DBF[1], key);
            Storage.getInstance()
                    .setBinaryResource(STORAGE_ID, "DELETE", atts, true);
        } catch (Exception e) {
            throw new CommunicationException(
                    "Could not delete propery with key " + key
                            + " from database", e);
        }
    }

    /**
     * Doubles single quotes so the value can be used inside an SQL string
     * literal.
     */
    private static String quote(String value) {
        // For example, it's becomes it''s. A null stays null, and string concatenation then writes
        // the text null between the quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns the value as a quoted SQL string literal, or NULL when the value is null.
     */
    private static String sqlValue(String value) {
        return value == null ? "NULL" : "'" + quote(value) + "'";
    }

    /* (non-Javadoc)
     * @see no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend#insertBinary(java.lang.String, java.lang.Object, boolean)
     */
    protected boolean insertBinary(String id, Object object, boolean overwrite)
            throws SQLException, IllegalArgumentException {
        boolean res = false;
        // Any id other than "INSERT" does nothing and returns false.
        if (id.equals("INSERT")) {

            Statement stmt = null;
            String key = "";
            try {
                Map atts = (Map) object;
                stmt = getConnection().createStatement();
                key = (String) atts.get(DBF[1]);
                String value = (String) atts.get(DBF[2]);
                String comment = (String) atts.get(DBF[3]);
                // Formatted in this JVM's default time zone, using the yyyy/MM/dd HH:mm:ss
                // pattern.
                String lastUpdate = TIMEFORMAT.format(new Date());
                String stmtStr;
                // The existence check runs as a separate query on this connection, so the INSERT
                // or UPDATE choice reflects the table at the time of that check.
                PreparedStatement check = getConnection().prepareStatement(
                        "SELECT " + DBF[1] + " FROM " + TABLE + " WHERE " + DBF[1] + "=?");
                boolean exists;
                try {
                    check.setString(1, key);
                    exists = check.executeQuery().next();
                } finally {
                    check.close();
                }
                if (!exists) {
                    // the key does not exist, insert:
                    stmtStr = "INSERT INTO " + TABLE + " (" + DBF[1] + ","
                            + DBF[2] + "," + DBF[3] + "," + DBF[4]
                            + ") VALUES ('" + quote(key) + "'," + sqlValue(value) + ","
                            + sqlValue(comment) + ",'" + lastUpdate + "')";
                } else {
                    // update existing key
                    stmtStr = "UPDATE " + TABLE + " SET " + DBF[2] + "="
                            + sqlValue(value) + "," + DBF[3] + "=" + sqlValue(comment) + ","
                            + DBF[4] + "='" + lastUpdate + "'" + " WHERE "
                            + DBF[1] + "='" + quote(key) + "'";
                }
                stmt.executeUpdate(stmtStr);
                res = true;
            } catch (Exception e) {
                // Any failure, including a non-Map argument, is wrapped with the key for context.
                throw new CommunicationException(
                        "Could not insert propery with key " + key, e);
            } finally {
                if (stmt != null)
                    stmt.close();
            }
        }
        return res;
    }

    /* (non-Javadoc)
     * @see no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend#createObject(java.util.Map)
     */
    public Object createObject(Map rs) throws IllegalArgumentException {
        // Only the four known columns are copied into a new map. Other columns in the row are
        // dropped.
        Map atts = new HashMap();
        atts.put(DBF[1], getString(rs, DBF[1]));
        // A NULL value stays null, so getProperty returns null for it.
        String value = getString(rs, DBF[2]);
        boolean isNull = null == rs.get(DBF[2]) && null == rs.get(DBF[2].toUpperCase());
        atts.put(DBF[2], isNull ? null : value);
        atts.put(DBF[3], getString(rs, DBF[3]));
        atts.put(DBF[4], getString(rs, DBF[4]));
        return atts;
    }

    /* (non-Javadoc)
     * @see no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend#deleteBinary(java.lang.String, java.lang.Object)
     */
    protected boolean deleteBinary(String id, Object data) throws SQLException,
            IllegalArgumentException {
        // The id is ignored. Any failure, including a missing key entry, is reported only by
        // returning false.
        boolean res = false;
        Statement stmt = null;
        try {
            Map atts = (Map) data;
            stmt = getConnection().createStatement();
            String key = (String) atts.get(DBF[1]);
            String stmtStr = "DELETE FROM " + TABLE + " WHERE " + DBF[1]
                    + "='" + quote(key) + "'";
            stmt.executeUpdate(stmtStr);
            res = true;
        } catch (Exception e) {
            // ignore; failure is reported by returning false
        } finally {
            if (stmt != null)
                stmt.close();
        }
        return res;
    }

    /* (non-Javadoc)
     * @see no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend#deleteXml(org.xmldb.api.modules.XMLResource)
     */
    protected boolean deleteXml(XMLResource resource) throws SQLException,
            IllegalArgumentException {
        // XML resources are not stored by this backend.
        return false;
    }

    /* (non-Javadoc)
     * @see no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend#insertXml(org.xmldb.api.modules.XMLResource, boolean)
     */
    protected boolean insertXml(XMLResource resource, boolean overwrite)
            throws SQLException {
        // XML resources are not stored by this backend.
        return false;
    }

    /* (non-Javadoc)
     * @see no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend#doQuery(java.lang.String)
     */
    protected ResultSet doQuery(String sql) throws SQLException,
            IllegalArgumentException {
        // The statement stays open with the returned result set and must be closed through the
        // result set's statement.
        Statement stmt = getConnection().createStatement();
        return stmt.executeQuery(sql);
    }

    /* (non-Javadoc)
     * @see no.dravivio.common.db.xmldb.local.DBStorageBackend#getSupportedClasses()
     */
    public String[] getSupportedClasses() {
        // Note: This backend currently only supports storage of Map objects.
        String[] sc = { Map.class.getName() };
        return sc;
    }

    /*
     *  (non-Javadoc)
     * @see no.dravivio.common.db.xmldb.local.StorageBackend#getVersionString()
     */
    public String getVersionString() {
        return "1.0";
    }

    /*
     *  (non-Javadoc)
     * @see no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend#getResourceCount()
     */
    public int getResourceCount() throws SQLException {
        // Always reports 0, whatever the table holds.
        return 0;
    }

    /*
     *  (non-Javadoc)
     * @see no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend#createUniqueId()
     */
    public String createUniqueId() throws SQLException {
        return null;
    }

    /*
     *  (non-Javadoc)
     * @see no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend#getResourceList()
     */
    public String[] getResourceList() throws SQLException {
        // Always empty, so properties are not listed as resources.
        return new String[0];
    }

    /*
     *  (non-Javadoc)
     * @see no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend#getResource(java.lang.String)
     */
    public Resource getResource(String id) throws SQLException, IOException,
            XMLDBException {
        // Creates a new BinaryResource with this id. The sys_prop table is not read here.
        return getCollection().createResource(id, "BinaryResource");
    }

}
