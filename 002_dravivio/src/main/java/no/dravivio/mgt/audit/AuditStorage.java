/*
 * Stores audit log records in a relational database and rebuilds them as notifications when they
 * are read. After configuration, two prepared statements are kept: one writes the main record row,
 * and the other writes the record's serialized attributes as a series of short text chunks. Each
 * chunk is keyed by the record's sequence number. On reading, createObject turns a row map into an
 * AuditRecordNotification and joins every chunk stored under that id back into one attribute
 * string. Queries, counts and the schema probe use the storage name and vendor that the backend
 * framework supplies.
 */
package no.dravivio.mgt.audit;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.db.xmldb.local.modules.BinaryResourceImpl;
import no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend;
import no.dravivio.common.db.xmldb.rdbms.PluginConfigContainer;
import no.dravivio.il.db.DBTransformer;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AuditRecordNotification;

import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

public class AuditStorage extends AbstractStorageBackend {


  /**
   * Used to write a readable copy of each record's time next to the millisecond value.
   */
  public static final SimpleDateFormat TIMEFORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

  private static Logger log = Logger.getLogger();

  /**
   * Set in postConfigure and reused by the prepared statements and assertSchema; most other
   * methods fetch a connection through getConnection instead.
   */
  private Connection con;

  /**
   * Shared prepared statements; every caller locks the statement before setting its parameters and
   * executing it.
   */
  private PreparedStatement insert, insertData;

  /**
   * Largest length of one stored attribute chunk; splitt cuts the serialized attributes to this
   * size.
   */
  private static final int NESTED_DATA_LENGTH = 254;

  protected void configure(Properties config) {

  }

  /**
   * Both statement texts come from the "database" config container, looked up by this backend's
   * name and vendor. A failure here is rethrown, so the backend cannot run without its insert
   * statements.
   */
  public void postConfigure(Properties config) {
    con = getConnection();
    ConfigManager cm = ConfigManager.Default.lookup();
    PluginConfigContainer cc = (PluginConfigContainer) cm.getContainer("database", "DEFAULT", true);
    try {
      insert = cc.getStatement(con, getName(), getVendor(), "insert");
      insertData = cc.getStatement(con, getName(), getVendor(), "insertData");
    } catch(SQLException e) {
      log.error("Caught exeption", e);
      throw new IllegalStateException("Could not prepare audit statements", e);
    }
  }

  /**
   * Probes the table with a query that matches no row. Any exception, such as a missing table, is
   * reported as false rather than thrown.
   */
  public boolean assertSchema() throws SQLException {        
    boolean res = true;
    Statement stmt = null; 
    try {
      if(null == con) con = getConnection();
      stmt = con.createStatement();  
      stmt.executeQuery("SELECT * FROM " + getName() + " WHERE id = -1" );     
    } catch(Exception e) {
      res =false;
      return res;
    } finally {
      if(stmt != null) stmt.close();
    }
    return res;
  }

  /**
   * Returns the "create" statements for this backend's name and vendor, after initialising the
   * container.
   */
  protected String[] getCreateStatements() {
    ConfigManager cm = ConfigManager.Default.lookup();
    PluginConfigContainer cc = (PluginConfigContainer) cm.getContainer("database", "DEFAULT", true);
    cc.init();
    return cc.getStatements(getName(), getVendor(), "create");
  }

  /**
   * Only the call with a null object and an empty id deletes anything, and it clears the whole
   * auditlog table; every call returns true.
   */
  protected boolean deleteBinary(String id, Object data) throws SQLException, IllegalArgumentException {
    if(data == null && id.equals("")) {
      Statement stmt = getConnection().createStatement();
      try {
        stmt.executeUpdate("delete from auditlog");
      } finally {
        stmt.close();
      }
    }
    return true;
  }

  protected boolean deleteXml(XMLResource resource) throws SQLException, IllegalArgumentException {
    return false;
  }

  protected boolean insertXml(XMLResource resource, boolean overwrite) throws SQLException {
    return false;
  }

  public String[] getSupportedClasses() {
    String[] sc = { AuditLogRecord.class.getName(), byte[].class.getName() };
    return sc;
  }

  public String getVersionString() {

    return "1.0";

  }

  public int getResourceCount() throws SQLException {

    Statement stmt = getConnection().createStatement();
    int result = 0;
    try {
      // The count is read back through its alias; JDBC column labels match regardless of case, so
      // "size" is found as "SIZE".
      ResultSet rc = stmt.executeQuery("select count(id) size  from auditlog");
      if(rc.next()) {
        result = rc.getInt("SIZE");
      }
      rc.close();
    } finally {
      stmt.close();
    }
    return result;

  }

  public String[] getResourceList() throws SQLException {

    return null;

  }

  public String createUniqueId() throws SQLException {

    return null;

  }

  public Resource getResource(String id) throws SQLException, IOException, XMLDBException {

    return new BinaryResourceImpl(getCollection(), id);

  }

  /**
   * The statement is left open because closing it would also close the returned result set. An
   * empty query returns every row up to the row limit; otherwise DBTransformer turns the query
   * into the WHERE clause text.
   */
  protected ResultSet doQuery(String query) throws SQLException, IllegalArgumentException {

    ResultSet rs = null;

    Statement stmt = getConnection().createStatement();

    stmt.setMaxRows(getMaxRowsInResultset());

    if(query.equals("")) {
      rs = stmt.executeQuery("SELECT * FROM " + getName());
    } else {
      DBTransformer trans = new DBTransformer(query);
      String normQuery = trans.toString();  
      rs = stmt.executeQuery("SELECT * FROM " + getName() + " WHERE " + normQuery);
    }
    return rs;
  }

  protected boolean insertBinary(String id, Object object, boolean overwrite) throws SQLException, IllegalArgumentException {

    AuditLogRecord record = (AuditLogRecord) object;

    // Locking keeps two threads from mixing their parameters on the shared statement between
    // setting them and executing it.
    synchronized (insert) {
      insert.setLong(1, record.getSeq_no());
      insert.setLong(2, record.getDate().getTime());
      insert.setString(3, TIMEFORMAT.format(record.getDate()));
      insert.setString(4, record.getFunction());
      insert.setInt(5, record.getAction());
      insert.setString(6, record.getUser());

      MOID meMoid = record.getMeMoid();
      // An absent managed-element MOID is stored as three empty strings; createObject treats an
      // empty NE_Class as "no managed element".
      if(meMoid != null) {

        insert.setString(7, meMoid.getClassname());
        insert.setString(8, meMoid.getObjectId().getId());
        insert.setString(9, meMoid.getResourceId().getId());

      } else {
        insert.setString(7, "");
        insert.setString(8, "");
        insert.setString(9, "");
      }

      MOID moid = record.getMoid();
      if(moid != null) {
        insert.setString(10, moid.getClassname());
        insert.setString(11, moid.getObjectId().getId());
        RID rid = moid.getResourceId();
        insert.setString(12, rid == null ? "" : rid.getId());
      } else {
        insert.setString(10, "");
        insert.setString(11, "");
        insert.setString(12, "");
      }

      insert.setString(13, record.getMessage());
      // The flag is stored as 1 or 0, and createObject maps 1 back to true.
      insert.setInt(14, record.isSecurityViolation() ? 1 : 0);

      insert.executeUpdate();

    }

    AttributeList attributes = record.getAttributes();
    if(attributes != null) {
      // The serialized attributes are stored in chunks of limited length.
      String serialAttr = AuditStorage.serializeAttributes(attributes);
      List elements = AuditStorage.splitt(serialAttr, NESTED_DATA_LENGTH );
      synchronized (insertData){
        Iterator iter = elements.iterator();
        while(iter.hasNext()) {
          String element = (String) iter.next();
          insertData.setLong(1, record.getSeq_no());
          insertData.setString(2, element); 
          insertData.executeUpdate();
        }
      }
    }

    return false;
  }

  /**
   * Joins the attributes as name=value pairs separated by commas, for example "a=1,b=x". A null
   * value is written as the text "null".
   */
  private static String serializeAttributes(AttributeList attrList) {
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < attrList.size(); i++) {
      if(sb.length() > 0) {
        sb.append(",");
      }
      Attribute attr = attrList.getAttribute(i);
      sb.append(attr.getName());
      sb.append("=");
      sb.append(String.valueOf(attr.getValue()));
    }
    return sb.toString();
  }

  /**
   * For a 600-character string and a chunk size of 254, there are 2 full chunks, [0,254) and
   * [254,508), followed by the remainder [508,600). A string of exactly 508 characters gives no
   * remainder. An empty string gives an empty list, so no data rows are written.
   */
  private static List splitt(String s, int chunkSize) {
    int size = s.length();
    int chunks = size/chunkSize;
    int count = 0;
    List result = new ArrayList(chunks+1);

    for(int i = 0;i<chunks;i++){
      int next = count+chunkSize;
      result.add(s.substring(count,next));
      count = next;
    }

    int current = chunks * chunkSize;
    if(current<s.length()) {
      result.add(s.substring(current,size));
    }

    return result;
  }

  public Object createObject(Map rs) throws IllegalArgumentException {

    long id = getLong(rs, "Id");
    String clazz = getString(rs, "Source_Class");
    String oid = getString(rs, "Source_Oid");
    String rid = getString(rs, "Source_Rid");
    MOID source = new MOID(clazz, oid, new RID(rid));
    AuditRecordNotification ar = new AuditRecordNotification(source, id);

    int action = getInt(rs, "Action");
    ar.setAction(action);
    long emsTime = getLong(rs, "EmsTime");
    ar.setEmsTimeStamp(emsTime);
    String function = getString(rs, "Function");
    ar.setFunction(function);

    // The managed-element MOID is rebuilt only when a class was stored.
    String meClass = getString(rs, "NE_Class");
    if(meClass != null && !meClass.equals("")) {
      MOID meMoid = new MOID(meClass, getString(rs, "NE_Oid"), new RID(getString(rs, "NE_Rid")) ) ;
      ar.setMeMoid(meMoid);
    }

    String message = getString(rs, "Message");
    ar.setMessage(message);
    String user = getString(rs, "UserId");
    ar.setUser(user);
    int secVio = getInt(rs, "SecurityViolation");
    ar.setSecurityViolation(secVio == 1);

    // A failure while reading the attribute chunks is logged, and the notification is still
    // returned without attributes. Closing the statement also closes its result set.
    Statement stmt = null;
    try {
      stmt = getConnection().createStatement();
      ResultSet dataSet = stmt.executeQuery("select data from auditdata where Id=" + id);
      StringBuffer sb = new StringBuffer();
      while (dataSet.next()) {
        sb.append(dataSet.getString(1));
      }
      ar.setAttributes(sb.toString());
    } catch(Exception e) {
      log.error("Error retrieving Audit attributes", e);
    } finally {
      if(stmt != null) {
        try {
          stmt.close();
        } catch(SQLException e) {
          log.error("Error closing Audit attributes statement", e);
        }
      }
    }


    return ar;
  }
}
