/*
 * Stores relations (an id, a type, two role names and two values) as rows of one relational table
 * for the storage layer built on AbstractStorageBackend. getCreateStatements supplies the DDL, and
 * assertSchema probes whether the table can be queried. insertBinary and deleteBinary turn
 * RelationDbMap entries into prepared INSERT and DELETE calls. doQuery runs only SQL that names
 * the table, and the listing, counting and lookup methods close what it returns. Columns are
 * fixed-length CHAR and come back space-padded, so every read path trims them, either with RTRIM
 * in SQL or with trim() in Java.
 */
package no.dravivio.il.db.impl;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend;
import no.dravivio.common.db.xmldb.rdbms.modules.BinaryResourceImpl;
import no.dravivio.il.db.MBeansDbMap;
import no.dravivio.il.db.RelationDbMap;
import no.dravivio.mgt.MOID;

import org.apache.commons.collections.FastArrayList;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

public class RdbmsRelPlugin extends AbstractStorageBackend
{

    /**
     * One logger is shared by all instances; every debug message is guarded by isDebugEnabled so
     * the string concatenation is skipped when debug is off.
     */
    private static Logger log = Logger.getLogger();

    /** The name of the plugin */
    public static final String DEFAULT_PLUGIN_NAME = "relations";

    /** The table used to store the relation data */
    public static final String TABLE_RELATION_DATA = "RELATION_DATA";
    /**
     * Each column is described by a name, an SQL type and a length. These triples build the DDL
     * below and fill relColumns.
     */
    public static final String RELATION_COL_ID_NAME = "ID";
    public static final String RELATION_COL_ID_TYPE = "CHAR";
    /**
     * CHAR columns are fixed width, so a stored id such as "r1" is padded with spaces up to 128
     * characters; this is why the statements below use RTRIM.
     */
    public static final int RELATION_COL_ID_LENGTH = 128;
    
    public static final String RELATION_COL_TYPE_NAME = "TYPE";
    public static final String RELATION_COL_TYPE_TYPE = "CHAR";
    public static final int RELATION_COL_TYPE_LENGTH = 50;
    
    public static final String RELATION_COL_ROLE_A_NAME = "ROLE_A";
    public static final String RELATION_COL_ROLE_A_TYPE  = "CHAR";
    public static final int RELATION_COL_ROLE_A_LENGTH = 100;
    
    public static final String RELATION_COL_VALUE_A_NAME = "VALUE_A";
    public static final String RELATION_COL_VALUE_A_TYPE  = "CHAR";
    public static final int RELATION_COL_VALUE_A_LENGTH = 254;    
 
    public static final String RELATION_COL_ROLE_B_NAME = "ROLE_B";
    public static final String RELATION_COL_ROLE_B_TYPE  = "CHAR";
    public static final int RELATION_COL_ROLE_B_LENGTH = 100;
    
    public static final String RELATION_COL_VALUE_B_NAME = "VALUE_B";
    public static final String RELATION_COL_VALUE_B_TYPE  = "CHAR";
    public static final int RELATION_COL_VALUE_B_LENGTH = 254; 
    
    /**
     * The map is keyed by the column name plus a suffix, e.g. "ID-TYPE" maps to "CHAR" and
     * "ID-LENGTH" maps to the Integer 128.
     */
    private static Hashtable relColumns = new Hashtable();
    static 
    {
        relColumns.put(RELATION_COL_ID_NAME + "-TYPE",   RELATION_COL_ID_TYPE );
        relColumns.put(RELATION_COL_ID_NAME + "-LENGTH", new Integer(RELATION_COL_ID_LENGTH));
        
        relColumns.put(RELATION_COL_TYPE_NAME + "-TYPE",   RELATION_COL_TYPE_TYPE );
        relColumns.put(RELATION_COL_TYPE_NAME + "-LENGTH", new Integer(RELATION_COL_TYPE_LENGTH));
        
        relColumns.put(RELATION_COL_ROLE_A_NAME + "-TYPE",   RELATION_COL_ROLE_A_TYPE );
        relColumns.put(RELATION_COL_ROLE_A_NAME + "-LENGTH", new Integer(RELATION_COL_ROLE_A_LENGTH));
        
        relColumns.put(RELATION_COL_VALUE_A_NAME + "-TYPE",   RELATION_COL_VALUE_A_TYPE );
        relColumns.put(RELATION_COL_VALUE_A_NAME + "-LENGTH", new Integer(RELATION_COL_VALUE_A_LENGTH));
        
        relColumns.put(RELATION_COL_ROLE_B_NAME + "-TYPE",   RELATION_COL_ROLE_B_TYPE );
        relColumns.put(RELATION_COL_ROLE_B_NAME + "-LENGTH", new Integer(RELATION_COL_ROLE_B_LENGTH));
        
        relColumns.put(RELATION_COL_VALUE_B_NAME + "-TYPE",   RELATION_COL_VALUE_B_TYPE );
        relColumns.put(RELATION_COL_VALUE_B_NAME + "-LENGTH", new Integer(RELATION_COL_VALUE_B_LENGTH));
    }
    
    /** Plugin version  */ 
    public static final String VERSION_STRING = "DbAdapter Relation data plugin 1.0"; 
    
    /** The DDL needed to create the RELATION_DATA table */
    private static String CREATE_RELATION_DATA = 
                "CREATE TABLE " + TABLE_RELATION_DATA + " ( " 
                    + RELATION_COL_ID_NAME      + " " + RELATION_COL_ID_TYPE        + "( " + RELATION_COL_ID_LENGTH      + ")" + " NOT NULL," 
                    + RELATION_COL_TYPE_NAME    + " " + RELATION_COL_TYPE_TYPE      + "( " + RELATION_COL_TYPE_LENGTH    + ")" + " NOT NULL," 
                    + RELATION_COL_ROLE_A_NAME  + " " + RELATION_COL_ROLE_A_TYPE    + "( " + RELATION_COL_ROLE_A_LENGTH  + ")" + " NOT NULL," 
                    + RELATION_COL_VALUE_A_NAME + " " + RELATION_COL_VALUE_A_TYPE   + "( " + RELATION_COL_VALUE_A_LENGTH + ")" + " NOT NULL," 
                    + RELATION_COL_ROLE_B_NAME  + " " + RELATION_COL_ROLE_B_TYPE    + "( " + RELATION_COL_ROLE_B_LENGTH  + ")" + " NOT NULL, " 
                    + RELATION_COL_VALUE_B_NAME + " " + RELATION_COL_VALUE_B_TYPE   + "( " + RELATION_COL_VALUE_B_LENGTH + ")" + " NOT NULL"
                    + " )";
    
    /** The primary key index to accompany the CREATE_RELATION_DATA */
    private static String CREATE_RELATION_PK_IDX = "CREATE UNIQUE INDEX RELATION_DATA_PK ON " 
                    + TABLE_RELATION_DATA 
                    + "(" 
                    + RELATION_COL_ID_NAME + ","
                    + RELATION_COL_TYPE_NAME + ","
                    + RELATION_COL_ROLE_A_NAME + ","
                    + RELATION_COL_ROLE_B_NAME
                    + ")";
    
    /** Statement to insert a relation */
    private static String STM_INSERT_RELATION = 
        "INSERT INTO " + TABLE_RELATION_DATA + " ( " + RELATION_COL_ID_NAME 
        + ", " + RELATION_COL_TYPE_NAME
        + "," + RELATION_COL_ROLE_A_NAME 
        + ", " + RELATION_COL_VALUE_A_NAME 
        + ", " + RELATION_COL_ROLE_B_NAME 
        + ", " + RELATION_COL_VALUE_B_NAME 
        + ")"
        + "  VALUES( ?,?,?,?,?,?)";

    /**
     * Matches on the same four columns that make up the unique index RELATION_DATA_PK. RTRIM
     * strips the CHAR padding so that an unpadded parameter such as "r1" equals the stored value.
     */
    private static String STM_DELETE_RELATION = 
        "DELETE FROM " + TABLE_RELATION_DATA 
        + " WHERE RTRIM(" + RELATION_COL_ID_NAME + ") = ?"
        + " AND RTRIM(" + RELATION_COL_TYPE_NAME + ") = ?"
        + " AND RTRIM(" + RELATION_COL_ROLE_A_NAME + ") = ?"
        + " AND RTRIM(" + RELATION_COL_ROLE_B_NAME + ") = ?";
    
    /**
     * Each trimmed column is aliased back to its own name, so callers that read rows by column
     * name (such as createObject) get unpadded values under the expected keys.
     */
    private static String STM_SELECT_ALL = 
          "SELECT RTRIM(" + RELATION_COL_ID_NAME + ")      AS " + RELATION_COL_ID_NAME 
        + ", RTRIM(" + RELATION_COL_TYPE_NAME + ")    AS " + RELATION_COL_TYPE_NAME 
        + ", RTRIM(" + RELATION_COL_ROLE_A_NAME + ")  AS " + RELATION_COL_ROLE_A_NAME 
        + ", RTRIM(" + RELATION_COL_VALUE_A_NAME + ") AS " + RELATION_COL_VALUE_A_NAME 
        + ", RTRIM(" + RELATION_COL_ROLE_B_NAME + ")  AS " + RELATION_COL_ROLE_B_NAME 
        + ", RTRIM(" + RELATION_COL_VALUE_B_NAME + ") AS " + RELATION_COL_VALUE_B_NAME
        + " FROM " + TABLE_RELATION_DATA;
    
    /**
     * Reads no settings; it only logs the properties at debug level.
     */
    protected void configure(Properties config)
    {
        if (log.isDebugEnabled())
        {
            log.debug("configure() not implemented; but we're going ta sho tha co'phig: " + config);
        }
    }

    /**
     * Like configure, it only logs the properties and changes no state.
     */
    public void postConfigure(Properties config)
    {
        if (log.isDebugEnabled())
        {
            log.debug("configure() not implemented; but we're going ta sho tha co'phig: " + config);
        }
    }

    /**
     * Returns false instead of throwing when the schema check raises an SQLException; the
     * exception is only logged. The statement is closed after both outcomes, while an exception
     * from createStatement itself propagates to the caller.
     */
    public boolean assertSchema() throws SQLException
    {
        boolean rc = false;
        Connection con = getConnection();
        Statement stm = con.createStatement();
        if (log.isDebugEnabled())
        {
            log.debug("[assertSchema] Created: " + stm);
        }
        
        try
        {
            rc = assertRelations(stm);
        }
        catch (SQLException fail)
        {
            log.warn("Exception occurred",fail);
        }
        
        stm.close();
        if (log.isDebugEnabled())
        {
            log.debug("Closed: " + stm);
        }
        return rc;
    }

    /**
     * Checks if the schema for the relations table is ok.
     * @param stm The statement to perform the checks on.
     * @return True if the schema looks ok.
     * @throws SQLException Thrown by underlying classes.
     */
    private boolean assertRelations(Statement stm) throws SQLException
    {
        // rc ends up equal to tableExists, because an existing table is taken to be correct.
        boolean rc = false, tableExists = false, tableOk = false;
        try
        {
            // The query is executed only to see whether the table can be queried; its rows are
            // never read.
            stm.execute("SELECT * FROM " + TABLE_RELATION_DATA + " WHERE ID LIKE 'WHATEVER DUDE'");
            tableExists = true;
        }
        catch (SQLException e)
        {
            // Any SQLException from the probe is read as "table missing", whatever its actual
            // cause.
            rc = false;
            tableExists = false;
        }

        if (tableExists)
        {
            tableOk = true; // TODO: Check schema properly...
            rc = tableOk;
        }

        return rc;
    }

    /**
     * The table comes first because the unique index statement refers to it; running them in the
     * other order would fail.
     */
    protected String[] getCreateStatements()
    {
        String[] rc = new String[]{CREATE_RELATION_DATA, CREATE_RELATION_PK_IDX};
        return rc;
    }

    /**
     * A null id removes every relation in the map; a non-null id removes one relation, whose type
     * and role names are looked up in the map, so that id must be a key of the map. An MBeansDbMap
     * is accepted and ignored, and any other type throws IllegalArgumentException. The return
     * value stays false on every path that returns.
     */
    protected boolean deleteBinary(String id, Object data) throws SQLException, IllegalArgumentException
    {
        boolean rc = false;
        if (data instanceof RelationDbMap)
        {
            RelationDbMap theMap = (RelationDbMap)data;
            Connection con = getConnection();
            // Only delete this one...
            if (null != id)
            {
                String type = theMap.getType(id);
                String aRole = theMap.getRoleAName(id);
                String bRole = theMap.getRoleBName(id);
                deleteRelation(con,id,type,aRole,bRole);
            }
            else // ...or all of 'em...
            {
                // Each relation is deleted with its own call; deleteRelation commits after each
                // one.
                Iterator it = theMap.keySet().iterator();
                while(it.hasNext())
                {
                    String theId = (String)it.next();
                    String type = theMap.getType(theId);
                    String aRole = theMap.getRoleAName(theId);
                    String bRole = theMap.getRoleBName(theId);
                    deleteRelation(con,theId,type,aRole,bRole);
                }
            }
            
            if (!con.getAutoCommit())
            {
                con.commit();
            }
        }
        else if (data instanceof MBeansDbMap)
        {
            // An MBeansDbMap is not an error here, but nothing is deleted.
            rc = false;
        }
        else
        {
            throw new IllegalArgumentException("Can only delete objects of class " + RelationDbMap.class.getName());
        }
        
        return rc;
    }
    
    /**
     * Binds the parameters in the order of the WHERE clause: id, type, role A, then role B. A new
     * prepared statement is created and closed on every call.
     */
    private void deleteRelation(Connection con, String id, String type, String roleA, String roleB) throws SQLException
    {
        PreparedStatement pstm = con.prepareStatement(STM_DELETE_RELATION);
        if (log.isDebugEnabled())
        {
            log.debug("[deleteRelation] Created: " + pstm);
        }
        pstm.setString(1,id);
        pstm.setString(2,type);
        pstm.setString(3,roleA);
        pstm.setString(4,roleB);
        pstm.executeUpdate();
        pstm.close();
        if (log.isDebugEnabled())
        {
            log.debug("Closed: " + pstm);
        }
        
        // On a manual-commit connection each deletion is committed at once, so in the loop above,
        // rows deleted before a failing call stay deleted.
        if (!con.getAutoCommit())
        {
            con.commit();
        }
    }

    /**
     * XML storage is not handled by this backend; the call always throws.
     */
    protected boolean deleteXml(XMLResource resource) throws SQLException, IllegalArgumentException
    {
        throw new UnsupportedOperationException("Implementation doesn't support XML storage.");
    }

    /**
     * Inserts every entry of the map and never consults overwrite. A relation whose id, type, role
     * A and role B match an existing row violates the unique index and raises an SQLException, and
     * inserts made earlier in the loop are not undone here. Only RelationDbMap is accepted, and
     * the result is always false.
     */
    protected boolean insertBinary(String id, Object object, boolean overwrite) throws SQLException,IllegalArgumentException
    {
        boolean rc = false;

        if (object instanceof RelationDbMap)
        {
            RelationDbMap theMap = (RelationDbMap)object;
            Iterator it = theMap.keySet().iterator();
            Connection con = getConnection();
            // One prepared statement is reused for all rows and rebound on each pass through the
            // loop.
            PreparedStatement pstm = con.prepareStatement(STM_INSERT_RELATION);
            if (log.isDebugEnabled())
            {
                log.debug("Close: " + pstm);
            }
            // The finally block closes the statement even when an insert throws; the exception
            // still reaches the caller.
            try
            {
            while (it.hasNext())
            {
                String theId =(String)it.next();
                String type = theMap.getType(theId);
                String roleA = theMap.getRoleAName(theId);
                MOID valueA = theMap.getValueA(theId);
                String roleB = theMap.getRoleBName(theId);
                MOID valueB = theMap.getValueB(theId);
                
                // The parameter positions follow the column list of STM_INSERT_RELATION: ID, TYPE,
                // ROLE_A, VALUE_A, ROLE_B, VALUE_B.
                pstm.setString(1,theId);
                pstm.setString(2,type);
                pstm.setString(3,roleA);
                // The MOID values are stored as their toString text, limited by the 254-character
                // columns; getResource and createObject later hand that text back to RelationDbMap
                // as a String.
                pstm.setString(4,valueA.toString());
                pstm.setString(5,roleB);
                pstm.setString(6,valueB.toString());
                pstm.execute();
            }
            }
            finally
            {
                pstm.close();
            }
            if (log.isDebugEnabled())
            {
                log.debug("Closed: " + pstm);
            }
            return rc;
        }
        else
        {
            throw new IllegalArgumentException("Can only insert objects of class " + RelationDbMap.class.getName());
        }
    }

    protected boolean insertXml(XMLResource resource, boolean overwrite) throws SQLException
    {
        throw new UnsupportedOperationException("Implementation doesn't support XML storage.");
    }

    /**
     * Returns null when the SQL does not concern this table, when no connection is available, or
     * when execute yields an update count instead of rows. When a ResultSet is returned, its
     * Statement stays open, and the caller must close both, as getResourceCount, getResourceList
     * and getResource do through rs.getStatement().
     */
    protected ResultSet doQuery(String sql) throws SQLException, IllegalArgumentException
    {
        ResultSet rc = null;
        
        // The token must be replaced before the table-name test, because "ALL_RELATIONS" does not
        // contain "RELATION_DATA" and would otherwise be rejected.
        if (QUERY_ALL.equals(sql))
        {
            sql = STM_SELECT_ALL;
        }
        
        // If the type of query is applicable to us...
        if (-1 < sql.indexOf(TABLE_RELATION_DATA))
        {
            Connection con = getConnection();
                
            // A null connection is taken as shutdown, and the method returns null.
            if (null != con)
            {
                Statement stm = con.createStatement();
                if (log.isDebugEnabled())
                {
                    log.debug("[doQuery] Created: " + stm + " - " + sql);
                }
                if (stm.execute(sql))
                {
                    // The statement is left open on purpose, because closing it would also close
                    // this ResultSet.
                    rc = stm.getResultSet();
                }
                else
                {
                    log.warn("No ResultSet returned by query '" + sql + "'");
                }
            }
            else
            {
                log.warn("Cannot query: Probably shutting down");
            }
        }
        else
        {
            if (log.isDebugEnabled())
            {
                log.debug("Query not applicable to " + this.toString() + ": " + sql);
            }
        }

        return rc;
    }

    /**
     * Only RelationDbMap is listed, even though deleteBinary also accepts an MBeansDbMap without
     * error.
     */
    public String[] getSupportedClasses()
    {
        String[] rc = new String[]{RelationDbMap.class.getName()};
        return rc;
    }

    public String getVersionString()
    {
        return VERSION_STRING;
    }


    /* (non-Javadoc)
     * @see org.xmldb.api.base.Collection#getResourceCount()
     */
    public int getResourceCount() throws SQLException
    {
        // -1 is returned when doQuery gives no ResultSet, e.g. when there is no connection, so
        // callers can tell that apart from an empty table, which gives 0.
        int rc = -1;
        ResultSet rs = doQuery("SELECT COUNT(*) FROM " + TABLE_RELATION_DATA);
        if (null != rs && rs.next())
        {
            rc = rs.getInt(1);
        }
        if (null != rs)
        {
            // The Statement is fetched before the ResultSet is closed; closing both releases what
            // doQuery left open.
            Statement stat = rs.getStatement();
            rs.close();
            if (stat != null)
            {
                stat.close();
            }
        }
        return rc;
    }


    /* (non-Javadoc)
     * @see org.xmldb.api.base.Collection#listResources()
     */
    public String[] getResourceList() throws SQLException
    {
        String[] rc = null;
        ResultSet rs = doQuery("SELECT " + RELATION_COL_ID_NAME + " FROM " + TABLE_RELATION_DATA);
        FastArrayList list = new FastArrayList();
        // A null ResultSet skips the loop and yields an empty array. Each id is trimmed to remove
        // its CHAR padding.
        while (null != rs && rs.next())
        {
            String s = rs.getString(1).trim();
            list.add(s);
        }
        if (null != rs)
        {
            Statement stat = rs.getStatement();
            rs.close();
            if (stat != null)
            {
                stat.close();
            }
        }
        rc = new String[list.size()];
        list.toArray(rc);
        return rc;
    }


    /* (non-Javadoc)
     * @see org.xmldb.api.base.Collection#createId()
     */
    public String createUniqueId() throws SQLException
    {
        // Ids are never generated here; they come from the keys of the RelationDbMap being
        // inserted.
        throw new UnsupportedOperationException("Not supported by " + this.getClass().getName());
    }


    /* (non-Javadoc)
     * @see org.xmldb.api.base.Collection#getResource(java.lang.String)
     */
    public Resource getResource(String id) throws SQLException, IOException,
                    XMLDBException
    {
        // Returns null when no row has the given id.
        BinaryResourceImpl rc = null;
        // Quotes in the id are doubled so it stays a single SQL literal
        String quotedId = (null == id) ? null : id.replace("'", "''");
        // The statement names the table, so doQuery accepts it.
        ResultSet rs = doQuery("SELECT * FROM " + TABLE_RELATION_DATA + " WHERE " + RELATION_COL_ID_NAME + "='" + quotedId + "'");
        // Only the first row is read. The unique index allows several rows with the same id but a
        // different type or roles, and those other rows are not put into the map.
        if (null != rs && rs.next())
        {
            RelationDbMap map = new RelationDbMap();
            String type = rs.getString(RELATION_COL_TYPE_NAME).trim();
            String roleAName = rs.getString(RELATION_COL_ROLE_A_NAME).trim();
            String valueA = rs.getString(RELATION_COL_VALUE_A_NAME).trim();
            String roleBName = rs.getString(RELATION_COL_ROLE_B_NAME).trim();
            String valueB = rs.getString(RELATION_COL_VALUE_B_NAME).trim();
            // The caller's id is stored as given, while the other five values are trimmed database
            // values.
            map.addRelation(id,type,roleAName,valueA,roleBName,valueB);
            // The resource is created through the owning collection as a "BinaryResource" and is
            // cast to BinaryResourceImpl so that the map can be set as its content.
            rc = (BinaryResourceImpl)this.getCollection().createResource(id,"BinaryResource");
            rc.setContentAsObject(map);
        }
        
        // stat is declared outside the if so the debug line can print it; it stays null when there
        // was no ResultSet.
        Statement stat = null;
        if (null != rs)
        {
            stat = rs.getStatement();
            rs.close();
            if (stat != null)
            {
                stat.close();
            }
        }
        if (log.isDebugEnabled())
        {
            log.debug("Closed: " + stat);
        }
        return rc;
    }
    
    /**
     * A caller passes this token to doQuery to get the trimmed, aliased select of all rows.
     */
    public static final String QUERY_ALL = "ALL_RELATIONS";

    /**
     * Expects a row map keyed by column name, as produced from STM_SELECT_ALL. A missing ID gives
     * null; otherwise all six values go into a one-relation map unchanged, with no trimming, since
     * the select has already trimmed them.
     */
    public Object createObject(Map resultRow) throws IllegalArgumentException
    {
        RelationDbMap rc = null;
        String id = (String)resultRow.get(RELATION_COL_ID_NAME);
        if (null != id)
        {
            rc = new RelationDbMap();
            String type = (String)resultRow.get(RELATION_COL_TYPE_NAME);
            String aRole = (String)resultRow.get(RELATION_COL_ROLE_A_NAME);
            String aValue = (String)resultRow.get(RELATION_COL_VALUE_A_NAME);
            String bRole = (String)resultRow.get(RELATION_COL_ROLE_B_NAME);
            String bValue = (String)resultRow.get(RELATION_COL_VALUE_B_NAME);
            rc.addRelation(id,type,aRole,aValue,bRole,bValue);
        }
        return rc;
    }
    

}
