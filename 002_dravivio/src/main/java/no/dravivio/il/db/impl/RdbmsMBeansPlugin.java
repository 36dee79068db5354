package no.dravivio.il.db.impl;

import java.io.IOException;
import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.db.InitializeException;
import no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend;
import no.dravivio.common.db.xmldb.rdbms.modules.BinaryResourceImpl;
import no.dravivio.common.val.AxxValue;
import no.dravivio.il.db.MBeansDbMap;
import no.dravivio.il.db.RelationDbMap;
import no.dravivio.il.db.XmlHelper;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

import org.apache.commons.collections.FastArrayList;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

/**
 * A BackendPlugin for persisting MBean attribute data, in the form of
 * <code>MBeansDbMap</code> objects.
 *
 */
public class RdbmsMBeansPlugin extends AbstractStorageBackend {

    private static Logger log = Logger.getLogger();

    /**
     * The table to contain MBean data
     */
    public static final String TABLE_MBEAN_DATA = "MBEAN_DATA";

    public static final String MBEAN_COL_MOID_NAME = "MOID";
    public static final String MBEAN_COL_MOID_TYPE = "CHAR";
    public static final int MBEAN_COL_MOID_LENGTH = 254;

    public static final String MBEAN_COL_NAME_NAME = "NAME";
    public static final String MBEAN_COL_NAME_TYPE = "CHAR";
    public static final int MBEAN_COL_NAME_LENGTH = 128;

    public static final String MBEAN_COL_CLASS_NAME = "CLASS";
    public static final String MBEAN_COL_CLASS_TYPE = "CHAR";
    public static final int MBEAN_COL_CLASS_LENGTH = 254;

    public static final String MBEAN_COL_TYPE_NAME = "TYPE";
    public static final String MBEAN_COL_TYPE_TYPE = "CHAR";
    public static final int MBEAN_COL_TYPE_LENGTH = 1;

    public static final String MBEAN_COL_VALUE_NAME = "VALUE";
    public static final String MBEAN_COL_VALUE_TYPE = "CHAR";
    public static final int MBEAN_COL_VALUE_LENGTH = 254;

    private static Hashtable mbeanColumns;

    /**
     * The table to contain all arrays, among other things
     */
    public static final String TABLE_NESTED_DATA = "NESTED_DATA";

    public static final String NESTED_COL_REFID_NAME = "REFID";
    public static final String NESTED_COL_REFID_TYPE = "CHAR";
    public static final int NESTED_COL_REFID_LENGTH = 140;

    public static final String NESTED_COL_IDX_NAME = "IDX";
    public static final String NESTED_COL_IDX_TYPE = "INTEGER";
    public static final int NESTED_COL_IDX_LENGTH = 11;

    public static final String NESTED_COL_VALUE_NAME = "VALUE";
    public static final String NESTED_COL_VALUE_TYPE = "CHAR";
    public static final int NESTED_COL_VALUE_LENGTH = 254;

    private static Hashtable nestedColumns;

    private static Long nextRefid = new Long(0);
    private static long nextIndex = 0;
    private static final Object refidLock = new Object();

    /**
     * Version string of this plugin
     */
    public static final String VERSION_STRING = "DbAdapter MBean data plugin 1.0";

    /**
     * Default plugin name
     */
    public static final String DEFAULT_PLUGIN_NAME = "mbeans";

    /**
     * Pattern used to store Date values
     */
    public static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss:SSS (z)";

    private static String CREATE_MBEAN_DATA =
        "CREATE TABLE " + TABLE_MBEAN_DATA + " ( " +
        MBEAN_COL_MOID_NAME + " " + MBEAN_COL_MOID_TYPE + "(" + MBEAN_COL_MOID_LENGTH + ") NOT NULL, " +
        MBEAN_COL_NAME_NAME + " " + MBEAN_COL_NAME_TYPE + "(" + MBEAN_COL_NAME_LENGTH + ") NOT NULL, " +
        MBEAN_COL_CLASS_NAME + " " + MBEAN_COL_CLASS_TYPE + "(" + MBEAN_COL_CLASS_LENGTH + ") NOT NULL, " +
        MBEAN_COL_TYPE_NAME + " " + MBEAN_COL_TYPE_TYPE + "(" + MBEAN_COL_TYPE_LENGTH + ") NOT NULL, " +
        MBEAN_COL_VALUE_NAME + " " + MBEAN_COL_VALUE_TYPE + "(" + MBEAN_COL_VALUE_LENGTH + ") NOT NULL )";

    private static String CREATE_MBEAN_PK_IDX = "CREATE UNIQUE INDEX " + TABLE_MBEAN_DATA +
    "_PK ON " + TABLE_MBEAN_DATA + "( " + MBEAN_COL_MOID_NAME + ", " + MBEAN_COL_NAME_NAME + ")";

    static {
        mbeanColumns = new Hashtable();
        mbeanColumns.put(MBEAN_COL_MOID_NAME + "-TYPE", MBEAN_COL_MOID_TYPE);
        mbeanColumns.put(MBEAN_COL_MOID_NAME + "-LENGTH", new Integer(MBEAN_COL_MOID_LENGTH));
        mbeanColumns.put(MBEAN_COL_NAME_NAME + "-TYPE", MBEAN_COL_NAME_TYPE);
        mbeanColumns.put(MBEAN_COL_NAME_NAME + "-LENGTH", new Integer(MBEAN_COL_NAME_LENGTH));
        mbeanColumns.put(MBEAN_COL_TYPE_NAME + "-TYPE", MBEAN_COL_TYPE_TYPE);
        mbeanColumns.put(MBEAN_COL_TYPE_NAME + "-LENGTH", new Integer(MBEAN_COL_TYPE_LENGTH));
        mbeanColumns.put(MBEAN_COL_CLASS_NAME + "-TYPE", MBEAN_COL_CLASS_TYPE);
        mbeanColumns.put(MBEAN_COL_CLASS_NAME + "-LENGTH", new Integer(MBEAN_COL_CLASS_LENGTH));
        mbeanColumns.put(MBEAN_COL_VALUE_NAME + "-TYPE", MBEAN_COL_VALUE_TYPE);
        mbeanColumns.put(MBEAN_COL_VALUE_NAME + "-LENGTH", new Integer(MBEAN_COL_VALUE_LENGTH));
    }

    private static String CREATE_NESTED_DATA =
        "CREATE TABLE " + TABLE_NESTED_DATA + " ( " +
        NESTED_COL_IDX_NAME + " " + NESTED_COL_IDX_TYPE + " NOT NULL, " +
        NESTED_COL_REFID_NAME + " " + NESTED_COL_REFID_TYPE + "( " + NESTED_COL_REFID_LENGTH + ") NOT NULL, " +
        NESTED_COL_VALUE_NAME + " " + NESTED_COL_VALUE_TYPE + "( " + NESTED_COL_VALUE_LENGTH + ") NOT NULL )";

    static {
        nestedColumns = new Hashtable();
        nestedColumns.put(NESTED_COL_REFID_NAME + "-TYPE", NESTED_COL_REFID_TYPE);
        nestedColumns.put(NESTED_COL_REFID_NAME + "-LENGTH", new Integer(NESTED_COL_REFID_LENGTH));
        nestedColumns.put(NESTED_COL_VALUE_NAME + "-TYPE", NESTED_COL_VALUE_TYPE);
        nestedColumns.put(NESTED_COL_VALUE_NAME + "-LENGTH", new Integer(NESTED_COL_VALUE_LENGTH));
        nestedColumns.put(NESTED_COL_IDX_NAME + "-TYPE", NESTED_COL_IDX_TYPE);
        nestedColumns.put(NESTED_COL_IDX_NAME + "-LENGTH", new Integer(NESTED_COL_IDX_LENGTH));
    }

    private static String CREATE_NESTED_PK_IDX = "CREATE UNIQUE INDEX " + TABLE_NESTED_DATA +
    "_PK ON " + TABLE_NESTED_DATA + "( " +
    NESTED_COL_IDX_NAME + ", " + NESTED_COL_REFID_NAME + ")";

    private static String STM_GET_RESOURCE =
        "SELECT RTRIM(" + MBEAN_COL_NAME_NAME + "), RTRIM(" + MBEAN_COL_CLASS_NAME + "), RTRIM(" + MBEAN_COL_TYPE_NAME +
        "), RTRIM(" + MBEAN_COL_VALUE_NAME +
        ") FROM " + TABLE_MBEAN_DATA + " WHERE RTRIM(" + MBEAN_COL_MOID_NAME + ") = ?";

    private static String STM_DELETE_RESOURCE =
        "DELETE FROM " + TABLE_MBEAN_DATA + " WHERE RTRIM(" + MBEAN_COL_MOID_NAME + ") = ? AND RTRIM(" +
        MBEAN_COL_TYPE_NAME + ") = ? AND RTRIM(" + MBEAN_COL_NAME_NAME + ") = ?";

    private static String STM_INSERT_MBEAN =
        "INSERT INTO " + TABLE_MBEAN_DATA + "(" + MBEAN_COL_MOID_NAME + ", " + MBEAN_COL_NAME_NAME + ", " +
        MBEAN_COL_CLASS_NAME + ", " + MBEAN_COL_TYPE_NAME + ", " +
        MBEAN_COL_VALUE_NAME + ") VALUES ( ?,?,?,?,? )";

    private static String STM_INSERT_NESTED =
        "INSERT INTO " + TABLE_NESTED_DATA + " (" + NESTED_COL_IDX_NAME + ", " +
        NESTED_COL_REFID_NAME + ", " + NESTED_COL_VALUE_NAME + ") VALUES ( ?, ?, ? )";

    private static String STM_GET_LATEST_REFID =
        "SELECT RTRIM(" + NESTED_COL_REFID_NAME + "), " + NESTED_COL_IDX_NAME +
        " FROM " + TABLE_NESTED_DATA + " ORDER BY IDX DESC";

    private static String STM_NESTED_DATA_BY_REFID =
        "SELECT RTRIM(" + NESTED_COL_VALUE_NAME + ") FROM " + TABLE_NESTED_DATA +
        " WHERE RTRIM(" + NESTED_COL_REFID_NAME + ") = ? ORDER BY " + NESTED_COL_IDX_NAME;

    private static String STM_GET_RES_TYPE_AND_VALUE =
        "SELECT RTRIM(" + MBEAN_COL_TYPE_NAME + "), RTRIM(" + MBEAN_COL_VALUE_NAME + "), RTRIM(" + MBEAN_COL_CLASS_NAME +
        ") FROM " + TABLE_MBEAN_DATA + " WHERE RTRIM(" + MBEAN_COL_MOID_NAME +
        ") = ? AND RTRIM(" + MBEAN_COL_NAME_NAME + ") =? ";

    private PreparedStatement stmGetRes = null;
    private PreparedStatement stmMbDel = null;
    private PreparedStatement stmTypeQ = null;
    private PreparedStatement stmNestedByRefid = null;
    private PreparedStatement stmInsertBean = null;
    private PreparedStatement stmInsertNested = null;

    private static SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN);

    /**
     * There is no configuration in this plugin
     */
    protected void configure(Properties config) {
    }

    /**
     * Prepare the statements used by this plugin
     */
    public synchronized void postConfigure(Properties config) {
        try {
            Connection con = getConnection();
            stmGetRes = con.prepareStatement(STM_GET_RESOURCE);
            if (log.isDebugEnabled())
                log.debug("[configure] Created: " + stmGetRes);
            stmMbDel = con.prepareStatement(STM_DELETE_RESOURCE);
            if (log.isDebugEnabled())
                log.debug("[configure] Created: " + stmMbDel);
            stmTypeQ = con.prepareStatement(STM_GET_RES_TYPE_AND_VALUE);
            if (log.isDebugEnabled())
                log.debug("[configure] Created: " + stmTypeQ);
            stmNestedByRefid = con.prepareStatement(STM_NESTED_DATA_BY_REFID);
            if (log.isDebugEnabled())
                log.debug("[configure] Created: " + stmNestedByRefid);
            stmInsertBean = con.prepareStatement(STM_INSERT_MBEAN);
            if (log.isDebugEnabled())
                log.debug("[configure] Created: " + stmInsertBean);
            stmInsertNested = con.prepareStatement(STM_INSERT_NESTED);
            if (log.isDebugEnabled())
                log.debug("[configure] Created: " + stmInsertNested);
        } catch(SQLException sqe) {
            log.error("Exception while configuring plugin " + toString(), sqe);
            throw new RuntimeException("Exception while configuring plugin " + toString(), sqe);
        }
    }

    /**
     * Open and initialize the next NESTED_DATA reference id and row index
     */
    public synchronized boolean open() throws SQLException, InitializeException {
		boolean rc = super.open();
        ResultSet rs = doQuery(STM_GET_LATEST_REFID);
        if (rs.next()) {
            String maxRefid = rs.getString(1);
            nextIndex = rs.getLong(2);
            try {
                synchronized(refidLock) {
                    String strNum = maxRefid.substring(
                            maxRefid.indexOf(':') + 1);
                    nextRefid = new Long(Long.valueOf(strNum).longValue() + 1);
                }
            } catch(NumberFormatException e) {
                log.error("Exception occurred", e);
            }
            rc = true;
        }
        if (log.isDebugEnabled())
            log.debug("Closing: " + rs.getStatement());
        Statement stat = rs.getStatement();
        if (null != stat)
            stat.close();
        rs.close();
        return rc;
	}

    public synchronized boolean assertSchema() throws SQLException {
        boolean rc = false;
        Connection con = getConnection();
        Statement stm = con.createStatement();
        if (log.isDebugEnabled())
            log.debug("[assertSchema] Created: " + stm);
        try {
            rc = assertMBeanData(stm) && assertNestedData(stm);
        } catch(SQLException e) {
            log.warn("Exception occurred", e);
        }
        stm.close();
        if (log.isDebugEnabled())
            log.debug("Closed: " + stm);
        return rc;
    }

    private boolean assertNestedData(Statement stm) throws SQLException {
        boolean rc = false;
        String testSql = "SELECT * FROM " + TABLE_NESTED_DATA +
            " WHERE REFID LIKE 'WHATEVER DUDE'";
        stm.execute(testSql);
        boolean tableOk = true;
        rc = tableOk;
        return rc;
    }

    private boolean assertMBeanData(Statement stm) throws SQLException {
        boolean rc = false;
        String testSql = "SELECT * FROM " + TABLE_MBEAN_DATA +
            " WHERE NAME LIKE 'WHATEVER DUDE'";
        try {
            stm.execute(testSql);
        } catch(SQLException s) {
            return rc;
        }
        boolean tableOk = true;
        rc = tableOk;
        return rc;
    }

    protected String[] getCreateStatements() {
        String[] rc = {CREATE_MBEAN_DATA, CREATE_MBEAN_PK_IDX,
            CREATE_NESTED_DATA, CREATE_NESTED_PK_IDX};
        return rc;
    }

    protected synchronized boolean deleteBinary(String id, Object data) throws SQLException,
    IllegalArgumentException {
        boolean rc = false;
        if (log.isDebugEnabled())
            log.debug(getName() + ": Deleting resource: " + id);
        if (data instanceof MBeansDbMap || null == data) {
            MBeansDbMap theMap = (null == data)?null:(MBeansDbMap)data;
            Connection con = getConnection();
            con.setAutoCommit(false);
            try {
                if (null != theMap) {
                    Iterator it = theMap.keySet().iterator();
                    while (it.hasNext()) {
                        synchronized(stmMbDel) {
                            MOID m = (MOID)it.next();
                            AttributeList list = (AttributeList)theMap.get(m);
                            Iterator attIt = list.iterator();
                            while(attIt.hasNext()) {
                                Attribute att = (Attribute)attIt.next();
                                String name = att.getName();
                                stmTypeQ.setString(1, m.toString());
                                stmTypeQ.setString(2, name);
                                stmTypeQ.execute();
                                ResultSet typeRs = stmTypeQ.getResultSet();
                                String type = "S";
                                if (typeRs.next())
                                    type = typeRs.getString(1);
                                if ("M".equals(type) || "X".equals(type)) {
                                    String refId = typeRs.getString(2);
                                    String removeSql = "DELETE FROM " +
                                    TABLE_NESTED_DATA + " WHERE RTRIM(" +
                                    NESTED_COL_REFID_NAME + ") = ?";
                                    PreparedStatement nestedDelete = con.prepareStatement(removeSql);
                                    if (log.isDebugEnabled())
                                        log.debug("[deleteBinary] Created: " + nestedDelete);
                                    nestedDelete.setString(1, refId);
                                    nestedDelete.execute();
                                    nestedDelete.close();
                                    if (log.isDebugEnabled())
                                        log.debug("Closed: " + nestedDelete);
                                }
                                stmMbDel.setString(1, m.toString());
                                stmMbDel.setString(2, type);
                                stmMbDel.setString(3, name);
                                int n = stmMbDel.executeUpdate();
                                if (log.isDebugEnabled())
                                    log.debug("Update execution returned " + n);
                            }
                        }
                    }
                } else {
                    PreparedStatement singleStm = con.prepareStatement("DELETE FROM " + TABLE_MBEAN_DATA +
                        " WHERE RTRIM(" + MBEAN_COL_MOID_NAME + ") = ?");
                    if (log.isDebugEnabled())
                        log.debug("[deleteBinary] Created: " + singleStm);
                    singleStm.setString(1, id);
                    singleStm.execute();
                    singleStm.close();
                    if (log.isDebugEnabled())
                        log.debug("Closed: " + singleStm);
                }
            } catch(SQLException e) {
                con.rollback();
                con.setAutoCommit(true);
                throw e;
            } finally {
                if (!con.getAutoCommit()) {
                    con.commit();
                    con.setAutoCommit(true);
                }
            }
            rc = true;
        }
        else if (data instanceof RelationDbMap) {
            // TODO: Check if and how a RelationDbMap should be stored
            rc = false;
        }
        else {
            throw new IllegalArgumentException("Can only insert objects of class "
                + MBeansDbMap.class.getName());
        }
        return rc;
    }

    protected boolean deleteXml(XMLResource resource) throws SQLException,
    IllegalArgumentException {
        throw new UnsupportedOperationException("Implementation doesn't support XML storage.");
    }

    protected synchronized boolean insertBinary(String id, Object object, boolean overwrite) throws SQLException,
    IllegalArgumentException {
        boolean rc = false;
        if (object instanceof MBeansDbMap) {
            if (overwrite) {
                try {
                    deleteBinary(id, object);
                } catch(Exception e) {
                    // Exception ignored!
                }
            }
            Connection con = getConnection();
            con.setAutoCommit(false);
            try {
                MBeansDbMap theMap = (MBeansDbMap)object;
                Iterator it = theMap.keySet().iterator();
                while (it.hasNext()) {
                    Object _o = it.next();
                    MOID moid = (MOID)_o;
                    AttributeList al = (AttributeList)theMap.get(moid);
                    Iterator attIt = al.iterator();
                    while(attIt.hasNext()) {
                        Attribute att = (Attribute)attIt.next();
                        synchronized(stmInsertBean) {
                            stmInsertBean.setString(1, moid.toString());
                            stmInsertBean.setString(2, att.getName());
                            if (null != att.getValue()) {
                                // TODO: Consider using reflection to be able to support classes
                                // recognized by the jdbc driver
                                Object obj = att.getValue();
                                String attClass = obj.getClass().getName();
                                if (obj instanceof AxxValue)
                                    attClass = ((AxxValue)obj).getValue().getClass().getName();
                                stmInsertBean.setString(3, attClass);
                                if (att.getValue().getClass().isArray()) {
                                    Object[] arr = (Object[])att.getValue();
                                    stmInsertBean.setString(4, "M");
                                    String refId = insertNested(arr);
                                    stmInsertBean.setString(5, refId);
                                    stmInsertBean.execute();
                                } else {
                                    Object value = att.getValue();
                                    if (value instanceof AxxValue) {
                                        value = ((AxxValue)value).getValue();
                                    }
                                    else
                                        if (value instanceof Date) {
                                        value = sdf.format(((Date)value));
                                    }
                                    else
                                        if (value instanceof MOID) {
                                        // Copy the class name, object id and resource id into a new MOID
                                        MOID m = (MOID)value;
                                        value = new MOID(m.getClassname(), m.getObjectId().getId(), m.getResourceId());
                                    }
                                    else
                                        if (value instanceof MOIDList) {
                                        MOIDList ml = (MOIDList)value;
                                        StringBuffer tokenz = new StringBuffer();
                                        Iterator iter = ml.iterator();
                                        while (iter.hasNext()) {
                                            MOID _m = (MOID)iter.next();
                                            tokenz.append(_m.toString());
                                            if (iter.hasNext())
                                                tokenz.append(";");
                                        }
                                        value = tokenz.toString();
                                    }
                                    String stringValue = value.toString();
                                    long charCount = stringValue.toCharArray().length;
                                    if (charCount < NESTED_COL_VALUE_LENGTH) {
                                        stmInsertBean.setString(4, "S");
                                        if (0 == charCount)
                                            stringValue = " ";
                                        stmInsertBean.setString(5, stringValue);
                                    } else {
                                        stmInsertBean.setString(4, "X");
                                        String[] elements = splitt(stringValue);
                                        String refId = insertNested(elements);
                                        stmInsertBean.setString(5, refId);
                                    }
                                    try {
                                        stmInsertBean.execute();
                                    } catch(SQLException sqe) {
                                        Logger.getLogger().error("Failed to insert m: " + moid +
                                                ", A: " + al, sqe);
                                        throw sqe;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch(SQLException e) {
                con.rollback();
                con.setAutoCommit(true);
                throw e;
            } catch(RuntimeException e) {
                con.rollback();
                con.setAutoCommit(true);
                throw e;
            } finally {
                if (!con.getAutoCommit()) {
                    con.commit();
                    con.setAutoCommit(true);
                }
            }
            rc = true;
        } else {
            throw new IllegalArgumentException("Can only insert objects of class "
                + MBeansDbMap.class.getName());
        }
        return rc;
    }

    private static final char START_OF_TEXT = '\u0002';
    private static final char END_OF_TEXT = '\u0003';

    /**
     * Strip leading and trailing control characters, if any, from string.
     */
    private static String getUnescapedData(String val) {
        if (val == null)
            return "";
        if (val.equals(""))
            return val;
        int lenght = val.length()-1;
        if (val.charAt(0)==START_OF_TEXT && val.charAt(lenght)==END_OF_TEXT) {
            val = val.substring(1, lenght);
        }
        return val;
    }

    /**
     * Split a long string into smaller chunks, each wrapped in start/end of
     * text characters, for storage in the nested data table.
     */
    private static String[] splitt(String val) {
        int valLength = val.length();
        int chunkLenght = NESTED_COL_VALUE_LENGTH - 2; // -2 because of start/end of text.
        String[] elements = new String[(int)Math.ceil((double)valLength/chunkLenght)];
        int startIdx=0;
        int endIdx=0;
        String s;
        for (int i=0;startIdx<valLength;i++) {
            endIdx = startIdx+chunkLenght;
            if (endIdx > valLength){
                endIdx = valLength;
            }
            s = val.substring(startIdx, endIdx);
            elements[i] = START_OF_TEXT+s+END_OF_TEXT;
            startIdx = endIdx;
        }
        return elements;
    }

    private String insertNested(Object[] arr) throws SQLException {
        long myIdx = -1;
        long myRowIdx = -1;
        synchronized(refidLock) {
            myIdx = nextRefid.longValue();
            myRowIdx = nextIndex;
            nextRefid = new Long(nextRefid.longValue() + 1);
            nextIndex += arr.length;
        }
        String refId = "REF:" + myIdx;
        for (int l = 0; l < arr.length; l++) {
            stmInsertNested.setLong(1, myRowIdx);
            stmInsertNested.setString(2, refId);
            Object value = arr[l];
            if (value instanceof AxxValue) {
                value = ((AxxValue)value).getValue();
            }
            String strVal = value.toString();
            /**
             * Check for empty string, as some databases treat such Strings as NULL value.
             */
            if ("".equals(strVal))
                strVal = " ";
            stmInsertNested.setString(3, strVal);
            stmInsertNested.execute();
            myRowIdx++;
        }
        return refId;
    }

    protected boolean insertXml(XMLResource resource, boolean overwrite) throws SQLException {
        throw new UnsupportedOperationException("Implementation doesn't support XML storage.");
    }

    protected synchronized ResultSet doQuery(String sql) throws SQLException,
    IllegalArgumentException {
        ResultSet rc = null;
        if (sql.indexOf(TABLE_MBEAN_DATA) > -1 || sql.indexOf(TABLE_NESTED_DATA) > -1) {
            Connection con = getConnection();
            Statement stm = con.createStatement();
            if (log.isDebugEnabled())
                log.debug("[doQuery] Created: " + stm + " - " + sql);
            if (stm.execute(sql)) {
                rc = stm.getResultSet();
            } else {
                log.warn("No ResultSet returned by query '" + sql + "'");
            }
        } else {
            if (log.isDebugEnabled())
                log.debug("Query not applicable to " + toString() + ": " + sql);
        }
        return rc;
    }

    public String[] getSupportedClasses() {
        String[] rc = {MBeansDbMap.class.getName()};
        return rc;
    }

    public String getVersionString() {
        return VERSION_STRING;
    }

    public synchronized int getResourceCount() throws SQLException {
        int rc = -1;
        ResultSet rs = doQuery("SELECT COUNT(*) FROM " + TABLE_MBEAN_DATA);
        if (rs.next())
            rc = rs.getInt(1);
        Statement stat = rs.getStatement();
        rs.close();
        if (null != stat)
            stat.close();
        return rc;
    }

    public synchronized String[] getResourceList() throws SQLException {
        String[] rc = null;
        ResultSet rs = doQuery("SELECT DISTINCT RTRIM(" + MBEAN_COL_MOID_NAME +
                ") AS " + MBEAN_COL_MOID_NAME + " FROM " + TABLE_MBEAN_DATA);
        FastArrayList list = new FastArrayList();
        while (rs.next()) {
            String s = rs.getString(1);
            list.add(s);
        }
        Statement stat = rs.getStatement();
        rs.close();
        if (null != stat)
            stat.close();
        rc = new String[list.size()];
        list.toArray(rc);
        return rc;
    }

    public String createUniqueId() throws SQLException {
        throw new UnsupportedOperationException("Not supported by " +
        getClass().getName());
    }

    public synchronized Resource getResource(String id) throws SQLException, IOException, XMLDBException {
        Resource rc = null;
        if (log.isDebugEnabled())
            log.debug(getName() + ": Retrieving resource: " + id);
        AttributeList list = new AttributeList();
        MBeansDbMap retMap = new MBeansDbMap();
        MOID moid = MOID.isMOID(id) ? MOID.createMOID(id) : null;
        synchronized(stmGetRes) {
            stmGetRes.setString(1, id);
            stmGetRes.execute();
            ResultSet rs = stmGetRes.getResultSet();
            while (rs.next()) {
                Attribute att = null;
                String name = rs.getString(1); // Column NAME
                String clazz = rs.getString(2); // Column CLASS
                String type = rs.getString(3); // Column TYPE
                String value = rs.getString(4); // Column VALUE
                try {
                    if ("M".equals(type)) {
                        String elemClassName = clazz;
                        elemClassName = elemClassName.substring(2, elemClassName.length() - 1); // -1 because of ;
                        Object[] array = getArray(elemClassName, value);
                        att = new Attribute(name, array);
                    }
                    else {
                        Class.forName(clazz); // Check existence
                        Map valFactories = XmlHelper.XmlMBeanParser.valFactories;
                        XmlHelper.XmlMBeanParser.ValueFactory factory = (XmlHelper.XmlMBeanParser.ValueFactory)valFactories.get(clazz);
                        if ("S".equals(type)) {
                            // TODO: Create unified interface to make all classes castable to and from String
                            if (null != factory) {
                                Object _val = factory.createValue(value);
                                att = new Attribute(name, _val);
                            } else {
                                log.warn("[" + name + "] Cannot create value from string form (will use String): '" +
                                value + "'");
                                att = new Attribute(name, value);
                            }
                        } else if ("X".equals(type)) {
                            Object[] array = getArray(String.class.getName(), value);
                            String str = makeString(array);
                            if (null != factory) {
                                Object _val = factory.createValue(str);
                                att = new Attribute(name, _val);
                            } else {
                                log.warn("Cannot create value from string form (will use String): '" +
                                value + "'");
                                att = new Attribute(name, str);
                            }
                        } else {
                            log.warn("Unknown " + TABLE_MBEAN_DATA + "." + MBEAN_COL_TYPE_NAME + " value '" + type + "'");
                        }
                    }
                    if (null != att)
                        list.add(att);
                } catch(Exception e) {
                    log.error("Failed to instantiate value for attribute '" +
                    name + "' on " + id, e);
                }
            }
            rs.close();
        }
        if (!list.isEmpty()) {
            retMap.put(moid, list);
            rc = getCollection().createResource(id, "BinaryResource");
            ((BinaryResourceImpl)rc).setContentAsObject(retMap);
        }
        return rc;
    }

    private String makeString(Object[] array) {
        StringBuffer rc = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            String object = (String)array[i];
            String s = getUnescapedData(object); // Returns same string if no control characters found
            rc.append(s);
        }
        return rc.toString();
    }

    private Object[] getArray(String className, String refid) throws SQLException {
        Object[] rc = null;
        FastArrayList list = new FastArrayList();
        synchronized(stmNestedByRefid) {
            stmNestedByRefid.setString(1, refid);
            stmNestedByRefid.execute();
            ResultSet rs = stmNestedByRefid.getResultSet();
            while (rs.next()) {
                String value = rs.getString(1);
                Map valFactories = XmlHelper.XmlMBeanParser.valFactories;
                XmlHelper.XmlMBeanParser.ValueFactory factory = (XmlHelper.XmlMBeanParser.ValueFactory)valFactories.get(className);
                if (null != factory) {
                    Object _val = factory.createValue(value);
                    list.add(_val);
                } else {
                    log.warn("Cannot create value from string form (will use String): '" + value + "'");
                    list.add(value);
                }
            }
            rs.close();
        }
        try {
            Class cls = Class.forName(className);
            rc = (Object[])Array.newInstance(cls, list.size());
        } catch(ClassNotFoundException e) {
            log.error("Exception occurred", e);
        }
        if (null == rc)
            rc = new Object[list.size()];
        list.toArray(rc);
        return rc;
    }

    public Object createObject(Map resultRow) throws IllegalArgumentException {
        return resultRow;
    }

    public void close(boolean waitForCompletion) {
        try {
            stmGetRes.close();
            if (log.isDebugEnabled())
                log.debug("Closed: " + stmGetRes);
            stmTypeQ.close();
            if (log.isDebugEnabled())
                log.debug("Closed: " + stmTypeQ);
            stmMbDel.close();
            if (log.isDebugEnabled())
                log.debug("Closed: " + stmMbDel);
            stmNestedByRefid.close();
            if (log.isDebugEnabled())
                log.debug("Closed: " + stmNestedByRefid);
            stmInsertBean.close();
            if (log.isDebugEnabled())
                log.debug("Closed: " + stmInsertBean);
            stmInsertNested.close();
            if (log.isDebugEnabled())
                log.debug("Closed: " + stmInsertNested);
            Connection _con = getConnection();
            if (null != _con && !_con.getAutoCommit())
                _con.commit();
        } catch(SQLException e) {
            log.error("Exception occurred during close()", e);
        }
        super.close(waitForCompletion);
    }
}
