package no.dravivio.im.tplgy.db;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.db.InitializeException;
import no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend;
import no.dravivio.common.db.xmldb.rdbms.PluginConfigContainer;
import no.dravivio.common.db.xmldb.rdbms.modules.BinaryResourceImpl;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.msg.ExceptionUtil;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.tplgy.E2ELog;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;
import no.dravivio.mgt.confhelp.xml.val.IValueFactory;
import no.dravivio.mgt.confhelp.xml.val.ValueFactoryFactory;

import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

/**
 * Provides interaction with persisted topology data.
 */
public class TplgyDbPlugin
    extends AbstractStorageBackend
{
    /**
     * The EmsTime text column gets second precision; the exact millisecond value is written
     * separately to EmsTimeLong.
     */
    private static SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /** Table name for setuplog details */
    public static final String TABLE_SETUP_LOG    = "TPLGY_SETUPLOG";
    /** Table name for additional data entries */
    public static final String TABLE_ADDT_DATA    = "TPLGY_ADT_DATA";

    /**
     * Column name holding the system object id for the setup log.
     * Type: varchar().
     */
    public static final String COL_SETUPLOG_ID    = "Id";
    /**
     * Column name holding the ems time for the setup log.
     * Type: varchar().
     * @see #COL_SETUPLOG_EMSTIMELONG
     */
    public static final String COL_SETUPLOG_EMSTIME = "EmsTime";
    /**
     * Column name holding the ems time for the setup log.
     * Type: long as milliseconds.
     * @see #COL_SETUPLOG_EMSTIME
     */
    public static final String COL_SETUPLOG_EMSTIMELONG = "EmsTimeLong";
    /**
     * Column name holding the operation for the setup log.
     * Type: varchar().
     */
    public static final String COL_SETUPLOG_OPERATION = "Operation";
    /**
     * Column name holding the object for the setup log. Type: varchar().
     * This field may hold plain text or an object identifier. In either case this field always holds
     * a string representation - something either created by MOID or plain text.
     */
    public static final String COL_SETUPLOG_OBJECT    = "Object";
    /**
     * Column name holding additional data for the setup log.
     * Type: integer, originating from the ADT_DATA table.
     * @see #TABLE_ADDT_DATA
     */
    public static final String COL_SETUPLOG_DATA  = "Data";

    /**
     * Column name holding the specific additional data index for this value.
     * Type: integer - an index corresponding to all Attributes of an {@link AttributeList} -
     * they all carry the same Id, but differ in attribute name.
     */
    public static final String COL_ADTDATA_ID     = "Id";
    /**
     * Column name holding the attribute name associated with this value.
     * Type: varchar().
     */
    public static final String COL_ADTDATA_ATTRIBUTE = "Attribute";
    /**
     * Column name holding the attribute value associated with this attribute name.
     * Type: varchar().
     */
    public static final String COL_ADTDATA_VALUE  = "Value";
    /**
     * Column name holding the class for this attribute value.
     * Type: varchar().
     */
    public static final String COL_ADTDATA_CLASS  = "Class";
    /**
     * Column name holding the encoded value object while persisted in the database.
     * Type: varchar().
     */
    public static final String COL_ADTDATA_ENCODED = "Encoded";

    private static final String PLUGIN_VERSION	= "Topology Misc Data DbPlugin 1.0";

    private static final String STMTID_QUERY_SETUPLOG = "query_setuplog";
    private static final String STMTID_INSERT_SETUPLOG = "insert_setuplog";
    private static final String STMTID_DEL_SETUPLOG = "delete_setuplog";
    private static final String STMTID_COUNT_LOG_ENTRIES = "count_log_entries";

    private static final String STMTID_QUERY_ADTDATA = "query_adtdata";
    private static final String STMTID_INSERT_ADTDATA = "insert_adtdata";
    private static final String STMTID_DELONE_ADTDATA = "delete_single_adtdata";
    private static final String STMTID_DEL_ADTDATA = "delete_adtdata";

    /** Query prefix to retrieve the additional data {@link AttributeList} for a given Id */
    public static final String QUERY_ADT_DATA   = "sql:ADT:";
    /** Query prefix to retrieve a setup log (without its additional data) for a given {@link MOID} */
    public static final String QUERY_SETUP_LOG  = "sql:SETUPLOG:";

    private PreparedStatement stmtQueryLog;
    private PreparedStatement stmtInsertLog;
    private PreparedStatement stmtDelLog;
    private PreparedStatement stmtCountLogEntries;

    private PreparedStatement stmtQueryAdtData;
    private PreparedStatement stmtInsertAdtData;
    private PreparedStatement stmtDelOneAdtData;
    private PreparedStatement stmtDelAdtData;

    /**
     * Shared by all instances. -1 means not yet loaded from the database; open() sets it once and
     * nextIndex() hands out values from it.
     */
    private static long adtDataSeq = -1;

    /** Last value handed out by createUniqueId(), shared by all instances. */
    private static long lastUniqueId = 0;

    protected void configure(Properties config)
    {
    }

    /**
     * Prepares the SQL statements used by this plugin once configuration is complete.
     *
     * @param config    The same properties as were passed to <code>configure()</code> earlier.
     */
    public void postConfigure(Properties config)
    {
        String vendor = this.getVendor();
        ConfigManager cm = ConfigManager.Default.lookup();
        // Statement texts come from the "database"/"E2E" container, keyed by "tplgy", the vendor
        // and a statement id.
        PluginConfigContainer cc = (PluginConfigContainer)cm.getContainer("database", "E2E", true);
        try {
            // All statements are prepared on this one connection. Any failure aborts configuration
            // with an EnvironmentException carrying the cause, so the plugin does not run with
            // only some statements prepared.
            Connection con = this.createConnection();
            this.stmtQueryLog = cc.getStatement(con, "tplgy", vendor, STMTID_QUERY_SETUPLOG);
            this.stmtInsertLog = cc.getStatement(con, "tplgy", vendor, STMTID_INSERT_SETUPLOG);
            this.stmtDelLog = cc.getStatement(con, "tplgy", vendor, STMTID_DEL_SETUPLOG);
            this.stmtCountLogEntries = cc.getStatement(con, "tplgy", vendor, STMTID_COUNT_LOG_ENTRIES);
            this.stmtQueryAdtData = cc.getStatement(con, "tplgy", vendor, STMTID_QUERY_ADTDATA);
            this.stmtInsertAdtData = cc.getStatement(con, "tplgy", vendor, STMTID_INSERT_ADTDATA);
            this.stmtDelOneAdtData = cc.getStatement(con, "tplgy", vendor, STMTID_DELONE_ADTDATA);
            this.stmtDelAdtData = cc.getStatement(con, "tplgy", vendor, STMTID_DEL_ADTDATA);

        }
        catch (Exception e) {
            EnvironmentException ee = new EnvironmentException("Failed creating preprared statements for " +
                this.getVersionString());
            ee.initCause(e);
            throw ee;
        }
    }

    public synchronized boolean open() throws SQLException, InitializeException
    {
        boolean rc = super.open();

        // initialize the additional data sequence from the highest stored index
        if (rc && -1 == TplgyDbPlugin.adtDataSeq) {
            Statement st = null;
            try {
                st = this.getConnection().createStatement();
                ResultSet rs = st.executeQuery("SELECT MAX(Id) FROM " + TABLE_ADDT_DATA);
                if (rs.next()) {
                    TplgyDbPlugin.adtDataSeq = rs.getLong(1) + 1;
                }
                else {
                    TplgyDbPlugin.adtDataSeq = 0;
                }
            }
            catch (SQLException sqe) {
                throw new EnvironmentException("Failed to open database (unable to initialize " +
                    "sequence number) for " + this.getVersionString(), sqe);
            }
            finally {
                if (null != st) {
                    st.close();
                }
            }
        }

        return rc;
    }

    /**
     * Method for asserting that the schema used by this storage backend is represented correctly
     * in the database schema. If the storage backend is able to detect that the schema is incorrect
     * or not defined, it should return <code>false</code> and a new schema will be generated by
     * invoking <code>getCreateStatements()</code>.
     *
     * @return True when the schema is correctly defined, <code>false</code> otherwise.
     * @see #getCreateStatements()
     */
    @SuppressWarnings({"EmptyCatchBlock"})
    public boolean assertSchema() throws SQLException
    {
        Connection con = this.getConnection();
        Statement st = null;
        boolean rc = false;

        try {
            st = con.createStatement();
            // Only the setup log table is probed; any failure to read it counts as a missing
            // schema.
            st.execute("SELECT COUNT(*) FROM " + TABLE_SETUP_LOG);
            rc = true;
        }
        catch (SQLException sq) {
            E2ELog.persistence.debug("Failed to validate schema - will recreate.\n" +
                "Message from RDBMS: " + sq.getMessage());
            // we don't accept that this is an error - if we cannot read the table then we have to create it
          }
        finally {
            if (null != st) {
                st.close();
            }
        }

        return rc;
    }

    /**
     * Returns all SQL statements required to create the tables used by this storage backend.
     * The vendor specific statements are read from the database configuration container.
     *
     * @return A String array where each index is a full SQL statement ready for execution.
     * @see #assertSchema()
     */
    @SuppressWarnings({"CollectionDeclaredAsConcreteClass"})
    protected String[] getCreateStatements()
    {
        List<String> stmtList = new ArrayList<String>();
        ConfigManager cm = ConfigManager.Default.lookup();
        String vendor = this.getVendor();

        PluginConfigContainer cc = (PluginConfigContainer)cm.getContainer("database", "E2E", true);
        String[] stmts = cc.getStatements("tplgy", vendor, "create");
        for ( int i = 0; i < stmts.length; i++ ) {
            stmtList.add(stmts[i]);
        }
        return stmtList.toArray(new String[stmtList.size()]);
    }

    /**
     * Deletes an object from the database using the identifier and the data object passed to it.
     *
     * @param id     The identifier for the object to remove (or <code>null</code>).
     * @param data   The data object for the object to be removed.
     * @return       Always <code>false</code>.
     */
    @SuppressWarnings({"OverlyComplexMethod", "NestedSynchronizedStatement"})
    protected boolean deleteBinary(String id, Object data) throws SQLException, IllegalArgumentException
    {
        // Always false, whichever branch runs.
        boolean rc = false;
        if (data instanceof Mo) {
            // The Data column of the setup log rows is the only link to their additional data. The
            // indices must therefore be read before the log rows are deleted, and the additional
            // data removed first.
            String oid = ((Mo)data).getId().getObjectId().getId();
            // query adtdata indices for setup logs
            List adtIndices = new ArrayList();

            E2ELog.persistence.debug("Getting adt.data indices of setup logdata for " + oid);
            // Each shared prepared statement is locked while its parameters are set and it runs,
            // so concurrent callers cannot overwrite each other's parameters.
            synchronized (this.stmtQueryLog) {
                this.stmtQueryLog.setString(1, oid);
                ResultSet rs = null;
                try {
                    rs = this.stmtQueryLog.executeQuery();
                    while (rs.next()) {
                        adtIndices.add(new Integer(rs.getInt(COL_SETUPLOG_DATA)));
                    }
                }
                finally {
                    try {
                        if (null != rs) {
                            rs.close();
                        }
                    }
                    catch (SQLException se) {
                        // never mind this
                    }
                }
            }

            synchronized (this.stmtDelAdtData) {
                E2ELog.persistence.debug("Deleting adt.data indices of setup logdata for " + oid + ": " + adtIndices);
                for (Iterator iter = adtIndices.iterator(); iter.hasNext();) {
                    Integer n = (Integer)iter.next();
                    this.stmtDelAdtData.setInt(1, n.intValue());
                    this.stmtDelAdtData.addBatch();
                }

                // With no setup logs for the object, an empty batch is executed.
                this.stmtDelAdtData.executeBatch();
            }

            synchronized (this.stmtDelLog) {
                E2ELog.persistence.debug("Deleting setup logdata for " + oid);
                this.stmtDelLog.setString(1, oid);
                this.stmtDelLog.executeUpdate();
            }
        }
        else if (data instanceof Number) {
            this.removeAdditionalData((Number)data);
        }
        else if (!(data instanceof AttributeList)) {
            if (E2ELog.persistence.isDebugEnabled()) {
                E2ELog.persistence.debug("Unable to delete data - " + id + "/" + data);
            }
        }
        
        return rc;
    }

    /**
     * Removes all additional data entries with the given index.
     * 
     * @param number   the index of the additional data entry
     */
    private void removeAdditionalData(Number number) throws SQLException
    {
        // Removes every attribute row that shares this Id.
        synchronized (this.stmtDelAdtData) {
            this.stmtDelAdtData.setInt(1, number.intValue());
            if (E2ELog.persistence.isDebugEnabled()) {
                E2ELog.persistence.debug("Removing additional data entries for Id=" +
                                        number + " from table " + TABLE_ADDT_DATA);
            }
            this.stmtDelAdtData.execute();
        }
    }

    /**
     * Base method for storing an object provided with a reference identifier (id).
     *
     * @param id         The identifier reference for the object.
     * @param object     The object to be stored.
     * @return           True when no error occurred during insertion, <code>false</code> otherwise.
     */
    @SuppressWarnings({"OverlyComplexMethod"})
    protected boolean insertBinary(String id, Object object, boolean overwrite)
        throws SQLException, IllegalArgumentException
    {
        boolean rc = false;
        // The object's type alone selects the table; other types are only logged and return false.
        if (object instanceof SetupLogEntry) {
            rc = this.insertOrUpdateSetuplog((SetupLogEntry)object);
        }
        else if (object instanceof AdditionalDataEntry) {
            rc = this.insertOrUpdateAdtData((AdditionalDataEntry)object);
        }
        else {
            E2ELog.persistence.warn("IMPLEMENTATION: Cannot insert objects of class " + object.getClass().getName());
        }
        return rc;
    }

    @SuppressWarnings({"OverlyComplexMethod"})
    protected boolean insertOrUpdateSetuplog(SetupLogEntry entry) throws SQLException
    {
        boolean rc = false;
        // A row with the same object id, EMS time and target blocks the insert. The duplicate is
        // logged rather than updated, and false is returned.
        if (0 == this.countExistLogEntries(entry.getOid(), entry.getEmsTime(), entry.getTarget())) {
            synchronized (this.stmtInsertLog) {
                this.stmtInsertLog.setString(1, entry.getOid());
                String emsTimeText;
                synchronized (df) {
                    emsTimeText = df.format(entry.getEmsTimeDate());
                }
                this.stmtInsertLog.setString(2, emsTimeText);
                this.stmtInsertLog.setLong(3, entry.getEmsTime());
                this.stmtInsertLog.setString(4, entry.getOperation());
                this.stmtInsertLog.setString(5, entry.getTarget().toString());
                // The log row stores only the index of its additional data, so the additional data
                // must be inserted first for the index to be set.
                this.stmtInsertLog.setLong(6, ((AdditionalDataEntry)entry.getData()).getIndex());
                this.stmtInsertLog.executeUpdate();
                rc = true;
            }
        }
        else {
            // updating an existing entry is not implemented - log a warning with a stack trace
            try {
                // Thrown and caught at once only so that the warning carries a stack trace.
                throw new Exception("Debugging statement:\n" +
                	"Not implemented: update of setup log.\n" +
                    entry.getData().toColumnString());
            }
            catch (Exception e)
            {
                E2ELog.persistence.warn(
                    "Not implemented: update of setup log.\n" +
                    entry.getData().toColumnString(), e);
            }
        }
        return rc;
    }


    @SuppressWarnings({"JDBCPrepareStatementWithNonConstantString"})
    private int countExistLogEntries(String oid, long emsTime, Object object) throws SQLException
    {
        int count = 0;
        synchronized (this.stmtCountLogEntries) {
            ResultSet rs = null;
            try {
                this.stmtCountLogEntries.setString(1, oid);
                this.stmtCountLogEntries.setLong(2, emsTime);
                // A Mo is matched by the string form of its MOID, anything else by toString(); the
                // target must not be null.
                if (object instanceof Mo) {
                    this.stmtCountLogEntries.setString(3, ((Mo)object).getId().toString());
                }
                else {
                    this.stmtCountLogEntries.setString(3, object.toString());
                }

                rs = this.stmtCountLogEntries.executeQuery(); // will throw exception if invalid schema
                if (rs.next()) {
                    count = rs.getInt(1);
                }
            }
            finally {
                if (null != rs) {
                    rs.close(); // must close before further processing (Oracle, for instance)
                }
            }
        }
        return count;
    }

    /**
     * Static and synchronized so that every instance shares one counter and concurrent inserts get
     * distinct indices. With the sequence at 42 this returns 42 and leaves 43. It requires open()
     * to have loaded the sequence first.
     */
    protected final static synchronized long nextIndex()
    {
        long rc = TplgyDbPlugin.adtDataSeq;
        TplgyDbPlugin.adtDataSeq++;
        return rc;
    }

    protected boolean insertOrUpdateAdtData(AdditionalDataEntry entry) throws SQLException
    {
        boolean rc = false;
        long idx = entry.getIndex();
        boolean isUpdate = true;
        // An index of -1 marks an entry that was never stored; it gets a fresh index and is
        // inserted. Any other index is treated as an update of that Id.
        if (-1 == idx) {
            idx = nextIndex();
            entry.setIndex(idx);
            isUpdate = false;
        }

        if ( !isUpdate ) {
            synchronized (this.stmtInsertAdtData) {
                List added = new ArrayList();
                for (Iterator iter = entry.iterator(); iter.hasNext();) {
                    Attribute att = (Attribute)iter.next();
                    // Null values are never stored, so such attributes are absent when the entry
                    // is read back.
                    if (null != att.getValue()) {
                        this.stmtInsertAdtData.setLong(1, idx);
                        this.stmtInsertAdtData.setString(2, att.getName());
                        this.stmtInsertAdtData.setString(3, label(att.getValue()));
                        this.stmtInsertAdtData.setString(4, att.getValue().getClass().getName());
                        this.stmtInsertAdtData.setString(5, encode(att.getValue()));
                        this.stmtInsertAdtData.addBatch();
                        added.add(att);
                    }
                    else {
                        E2ELog.persistence.debug("Will not save null value for attribute: " + att.getName());
                    }
                }

                // Only attributes in "added" were batched, so ret[n] belongs to the n-th added
                // attribute.
                int[] ret = this.stmtInsertAdtData.executeBatch();
                //noinspection ConstantConditions
                if (E2ELog.persistence.isDebugEnabled()) {
                    int n = 0;
                    for (Iterator iter = added.iterator(); iter.hasNext();) {
                        Attribute att = (Attribute)iter.next();
                        E2ELog.persistence.debug("AdtData-insert-result[" + n + "]: " + ret[n] + " for " + att.toString());
                        n++;
                    }
                }

                rc = true;
            }
        }

        // update: delete the existing value of each attribute, then insert the new one
        else {
            synchronized (this.stmtInsertAdtData) {
                // Lock order is the insert statement first, then the single delete; any code that
                // takes both locks must use the same order, or two threads can deadlock.
                synchronized (this.stmtDelOneAdtData) {
                    List added = new ArrayList();
                    for (Iterator iter = entry.iterator(); iter.hasNext();) {
                        Attribute att = (Attribute)iter.next();
                        if (null != att.getValue()) {
                            this.stmtDelOneAdtData.setLong(1, idx);
                            this.stmtDelOneAdtData.setString(2, att.getName());
                            this.stmtDelOneAdtData.addBatch();

                            this.stmtInsertAdtData.setLong(1, idx);
                            this.stmtInsertAdtData.setString(2, att.getName());
                            this.stmtInsertAdtData.setString(3, label(att.getValue()));
                            this.stmtInsertAdtData.setString(4, att.getValue().getClass().getName());
                            this.stmtInsertAdtData.setString(5, encode(att.getValue()));
                            this.stmtInsertAdtData.addBatch();
                            added.add(att);
                        }
                        else {
                            E2ELog.persistence.debug("Will not save null value for attribute: " + att.getName());
                        }
                    }

                    // The deletes run before the inserts so that the row just added for an (Id,
                    // Attribute) pair is not removed by its own delete.
                    int[] deleteRet = this.stmtDelOneAdtData.executeBatch();
                    int[] insertRet = this.stmtInsertAdtData.executeBatch();

                    //noinspection ConstantConditions
                    if (E2ELog.persistence.isDebugEnabled()) {
                        int n = 0;
                        for (Iterator iter = added.iterator(); iter.hasNext();) {
                            Attribute att = (Attribute)iter.next();
                            E2ELog.persistence.debug("AdtData-update result[" + n + "]: del=" +
                                deleteRet[ n ] + " in=" + insertRet[ n ] + " for " + att.toString());
                            n++;
                        }
                    }

                    rc = true;
                }
            }
        }

        return rc;
    }

    /**
     * Base method for performing a native query for this backend. The query is prefixed
     * with "sql:" and matched against the supported query prefixes.
     *
     * @param sql            The query String representing a SQL statement.
     * @return               A <code>ResultSet</code> object containing the result of executing the query.
     */
    protected ResultSet doQuery(String sql) throws SQLException, IllegalArgumentException
    {
        ResultSet rc = null;
        // Callers pass the query without the "sql:" prefix, while the prefix constants include it.
        // For "ADT:42" the Id is 42. Long.decode also reads "0x2A" or "#2A" as 42 and "010" as
        // octal 8.
        String _sql = "sql:" + sql;
        // supports search for: attributes identified by Id
        if (_sql.startsWith(QUERY_ADT_DATA)) {
            String id = _sql.substring(QUERY_ADT_DATA.length());
            try {
                Long lId = Long.decode(id);
                synchronized (this.stmtQueryAdtData) {
                    this.stmtQueryAdtData.setLong(1, lId.longValue());
                    rc = readAll(this.stmtQueryAdtData.executeQuery());
                }
            }
            catch (NumberFormatException nfe) {
                // A non-numeric Id after the ADT prefix fails here.
                throw new EnvironmentException("Unable to convert query to SQL: " + sql, nfe);
            }
        }

        // supports search for: setup log data
        else if (_sql.startsWith(QUERY_SETUP_LOG)) {
            // The remainder is the object id string matched against the Id column.
            String id = _sql.substring(QUERY_SETUP_LOG.length());
            synchronized (this.stmtQueryLog) {
                this.stmtQueryLog.setString(1, id);
                rc = readAll(this.stmtQueryLog.executeQuery());
            }
        }

        else {
            // Any other prefix is rejected.
            throw new ApplicationException("Unable to perform query: Undefined behavior.\n" +
                "Cause: " + sql);
        }

        return rc;
    }


    /**
     * The rows of a result set of a shared statement, read while its lock is held, so that the
     * statement's next run does not close them under their reader.
     */
    private static ResultSet readAll(ResultSet rs) throws SQLException
    {
        CachedRowSet rc = RowSetProvider.newFactory().createCachedRowSet();
        rc.populate(rs);
        rs.close();
        return rc;
    }




    /**
     * Returns an array of canonical classnames which this Plugin both consumes and produces.
     */
    public String[] getSupportedClasses()
    {
        return new String[]
        {
            SetupLogEntry.class.getName(),
            AdditionalDataEntry.class.getName()
        };
    }

    /**
     * Returns a String describing the version of the plugin that is being used.
     */
    public String getVersionString()
    {
        return PLUGIN_VERSION;
    }

    /**
     * Creates a (by this plugin) unique ID for use with the XML:DB API
     */
    public String createUniqueId() throws SQLException
    {
        synchronized (TplgyDbPlugin.class) {
            long now = System.currentTimeMillis();
            if (now <= TplgyDbPlugin.lastUniqueId) {
                now = TplgyDbPlugin.lastUniqueId + 1;
            }
            TplgyDbPlugin.lastUniqueId = now;
            return "tplgy" + now;
        }
    }


    /**
     * Creates an object from a result row: a setup log entry for setup log queries,
     * otherwise an additional data attribute.
     *
     * @param resultRow            A result row, including the originating query.
     * @return                     the loaded object.
     * @throws IllegalArgumentException for unexpected results - bad names, etc.
     */
    @SuppressWarnings({"InstanceofConcreteClass", "OverlyComplexMethod"})
    public Object createObject(Map resultRow) throws IllegalArgumentException
    {
        Object rc = null;
        // The originating query, stored without its prefix, decides whether the row is a setup log
        // or an attribute.
        String query = "sql:" + this.getString(resultRow, "SRC_SQL_QUERY");

        // Setup Log
        if (query.startsWith(QUERY_SETUP_LOG)) {
            String oid = query.substring(QUERY_SETUP_LOG.length());
            String op = this.getString(resultRow, COL_SETUPLOG_OPERATION);
            String obj = this.getString(resultRow, COL_SETUPLOG_OBJECT);
            Object object = null;
            // The Object column holds either a MOID string or plain text and is restored as
            // whichever it parses as.
            if (MOID.isMOID(obj)) {
                object = MOID.createMOID(obj);
            }
            else {
                object = obj;
            }

            // The additional data is loaded separately, by the index held in the Data column.
            AttributeList data = TopologyDatabase.getInstance().getAdditionalData(this.getInt(resultRow, COL_SETUPLOG_DATA));

            SetupLogEntry _rc = new SetupLogEntry(oid, op, object, data);
            // The time comes from the millisecond column; the text EmsTime column is not read
            // back.
            _rc.setEmsTime(new Date(this.getLong(resultRow, COL_SETUPLOG_EMSTIMELONG)));
            rc = _rc;
        }

        // Attribute
        else {
            // Every row not from a setup log query is taken as an additional data attribute row.
            String clazz = this.getString(resultRow, COL_ADTDATA_CLASS);
            String encoding = this.getString(resultRow, COL_ADTDATA_ENCODED);
            Attribute _rc = new Attribute(this.getString(resultRow, COL_ADTDATA_ATTRIBUTE), this.decode(clazz, encoding));
            rc = _rc;
        }

        return rc;
    }

    /**
     * Obtains a Resource with the given id.
     *
     * @param id the unique ID of the resource.
     * @return the Resource for the given id,
     */
    public Resource getResource(String id) throws SQLException, IOException, XMLDBException
    {
        return new BinaryResourceImpl(this.getCollection(), id);
    }


    /**
     * XML resources are not supported by this plugin.
     *
     * @param resource  The resource to be removed.
     * @return          Always <code>false</code>.
     */
    protected boolean deleteXml(XMLResource resource)
        throws SQLException, IllegalArgumentException
    {
        return false;
    }

    /**
     * XML resources are not supported by this plugin.
     *
     * @param resource  The XML resource object to store.
     * @return          Always <code>false</code>.
     */
    protected boolean insertXml(XMLResource resource, boolean overwrite)
        throws SQLException
    {
        return false;
    }

    /**
     * Resource counting is not supported by this plugin.
     *
     * @return  Always <code>0</code>.
     */
    public int getResourceCount() throws SQLException
    {
        return 0;
    }

    /**
     * Resource listing is not supported by this plugin.
     *
     * @return  Always <code>null</code>.
     */
    public String[] getResourceList() throws SQLException
    {
        return null;
    }


    /**
     * Rebuilds a value from its class name and encoded text. A registered value factory takes
     * precedence; otherwise the class needs a public constructor taking a single String.
     */
    private Object decode(String clazz, String encoding)
    {
        Object rc = null;
        IValueFactory f = ValueFactoryFactory.getInstance().getFactory(clazz);
        if (null != f) {
            rc = f.createObject(encoding);
        }
        else {
            try {
                Class cls = Class.forName(clazz);
                Constructor ctor = cls.getConstructor(new Class[] { String.class });
                rc = ctor.newInstance(new Object[] { encoding });
            }
            catch (Exception e) {
                throw new EnvironmentException("Unable to instantiate value (" + clazz + ") with " +
                    "args " + encoding);
            }
        }
        return rc;
    }

    /**
     * The inverse of decode(): without a factory, the toString() result must be accepted by the
     * class's String constructor for the value to read back.
     */
    private String encode(Object val)
    {
        String rc = null;
        IValueFactory f = ValueFactoryFactory.getInstance().getFactory(val.getClass().getName());
        if (null != f) {
            rc = f.asString(val);
        }
        else {
            rc = val.toString();
        }
        return rc;
    }

    /**
     * Produces the readable text for the Value column. Reading back uses the Encoded column, so
     * the label never has to round-trip.
     */
    private String label(Object val)
    {
        String rc = null;
        if (val instanceof AxxEnum) {
            rc = ((AxxEnum)val).getLabel();
        }
        else if (val instanceof MOID) {
            rc = IMUtil.getInstance().getLabel((MOID)val);
        }
        else if (val instanceof String) {
            rc = (String)val;
        }
        else if (val instanceof Integer) {
            rc = val.toString();
        }
        else if (val instanceof Character) {
            rc = val.toString();
        }
        else if (val instanceof Boolean) {
            rc = val.toString();
        }
        else if (val instanceof Throwable) {
            rc = ExceptionUtil.getConcatenatedMessages((Throwable)val);
        }
        else {
            // Inserts skip null values, so "<null>" can only appear through other callers.
            rc = (val == null) ? "<null>" : val.toString();
            E2ELog.persistence.debug("Storing additional data which we do not know anything aboot: " + rc);
        }
        return rc;
    }

}
