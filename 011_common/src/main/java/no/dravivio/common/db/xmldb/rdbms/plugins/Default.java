package no.dravivio.common.db.xmldb.rdbms.plugins;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.db.support.XmlHelper;
import no.dravivio.common.db.xmldb.rdbms.AbstractStorageBackend;
import no.dravivio.common.db.xmldb.rdbms.modules.BinaryResourceImpl;
import no.dravivio.common.db.xmldb.rdbms.modules.XMLResourceImpl;

import org.apache.commons.collections.FastArrayList;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;

/**
 * Implementation of the default plugin.
 *
 */
public class Default extends AbstractStorageBackend
{
   /** Encoding. */
   public static final String ENCODING = "ISO-8859-1";

   /** Table name. */
   public static final String TABLE_NAME = "STORAGE";

   /** Name column. */
   public static final String NAME_COL = "NAME";

   /** Length of name column. */
   public static final int NAME_LEN = 255;

   /** Type column. */
   public static final String TYPE_COL = "TYPE";

   /** Length of type column. */
   public static final int TYPE_LEN = 3;

   /** Value column. */
   public static final String VALUE_COL = "VALUE";

   /** Index name. */
   public static final String INDEX_NAME = "PK";

   /** Next unique number. */
   private static long nextUnique = System.currentTimeMillis();

   /** String identifying XML data. */
   public static final String TYPE_XML = "XML";

   /** String identifying binary data. */
   public static final String TYPE_BINARY = "BIN";

   /** Create table statement. */
   public static final String STATEMENT_TABLE =
   "CREATE TABLE " + TABLE_NAME + " ( " + NAME_COL + " CHAR(" + NAME_LEN + ")" + ", " + TYPE_COL + " CHAR(" + TYPE_LEN + ")"
         + ", " + VALUE_COL + " BLOB" + " )"
   ;

   /** Create index statement. */
   public static final String STATEMENT_INDEX =
   "CREATE UNIQUE INDEX " + INDEX_NAME + " ON " + TABLE_NAME + "(" + NAME_COL + "," + TYPE_COL + ")"
   ;

   /** The logger. */
   private Logger log = Logger.getLogger();

   /** {@inheritDoc} */
   protected void configure(Properties config)
   {
   }

   /**
    * Called after configuration; this plugin needs no further setup.
    *
    * @param config  Properties to configure the plugin.
    */
   public void postConfigure(Properties config)
   {
   }

   /** Get classes supported by the plugin. */
   public String[] getSupportedClasses()
   {
      String[] rc =
      {
         CLASS_OBJECT.getName(), CLASS_STRING.getName(), CLASS_BYTES.getName()
      };
      return rc;
   }

   /** Class of byte arrays. */
   public static final Class CLASS_BYTES = new byte[] {}.getClass();

   /** Class of plain objects. */
   public static final Class CLASS_OBJECT = new Object().getClass();

   /** Class of strings. */
   public static final Class CLASS_STRING = new String().getClass();

   /** Version string of plugin. */
   public final static String VERSION = "1.0";

   /** Get version string. */
   public String getVersionString() { return "Default plugin version " + VERSION; }

   /** Assert the schema. */
   public boolean assertSchema() throws SQLException
   {
      boolean rc = true;
      try
      {
         Connection con = getConnection();
         Statement stm = con.createStatement();
         String sql = "SELECT " + NAME_COL + ", " + TYPE_COL + ", " + VALUE_COL + " FROM " + TABLE_NAME;
         stm.execute(sql);
         ResultSet rs = stm.getResultSet();
         ResultSetMetaData metadata = rs.getMetaData();

         int colCount = metadata.getColumnCount();
         // Expects exactly the name, type and value columns.
         if (3 != colCount)
         {
            log.warn("Table " + TABLE_NAME + " has wrong column count - was " + colCount + ", expected 3");
            rc = false;
         }

         // assert name column metadata
         int namePrecision = metadata.getColumnDisplaySize(1);
         if (NAME_LEN != namePrecision)
         {
            log.warn("Column " + TABLE_NAME + "." + NAME_COL + " has incorrect length - was " + namePrecision + ", expected " + NAME_LEN);
            rc = false;
         }
         // Skipped once an earlier check has failed, so only the first problem found is logged.
         if (rc)
         {
            int nameType = metadata.getColumnType(1);
            if (Types.CHAR != nameType && Types.VARCHAR != nameType)
            {
               log.warn("Column " + TABLE_NAME + "." + NAME_COL + " has incorrect type");
               rc = false;
            }
         }

         // assert the type column metadata
         int typeType = metadata.getColumnType(2);
         if (Types.CHAR != typeType && Types.CHAR != typeType)
         {
            log.warn("Column " + TABLE_NAME + "." + TYPE_COL + " has incorrect type");
            rc = false;
         }
         if (rc)
         {
            int typePrecision = metadata.getColumnDisplaySize(2);
            if (TYPE_LEN != typePrecision)
            {
               log.warn("Column " + TABLE_NAME + "." + TYPE_COL + " has incorrect length - was " + typePrecision + ", expected "
                     + TYPE_LEN);
               rc = false;
            }

         }

         // assert the value column metadata
         int valueType = metadata.getColumnType(3);
         // A wrong value type is logged but does not change the result.
         if (Types.BLOB != valueType && Types.LONGVARBINARY != valueType)
         {
            log.warn("Column " + TABLE_NAME + "." + VALUE_COL + " has incorrect type");
         }

         // finally close the stuff
         rs.close();
         stm.close();
      }
      catch (SQLException sqe)
      {
         // A missing table or any other SQL error is reported as false, not thrown.
         rc = false;
      }
      return rc;
   }

   /** Get create statements. */
   protected String[] getCreateStatements()
   {
      // The table must be created before the index that refers to it. The index is unique on name
      // plus type, so one name can hold one XML row and one binary row at the same time.
      String[] rc =
      {
         STATEMENT_TABLE, STATEMENT_INDEX
      };
      return rc;
   }

   /**
    * Delete a binary resource.
    *
    * @param   id  Identifier of binary resource.
    * @param   o   Object to delete.
    * @return  True if resource was deleted.
    *
    * @throws  SQLException  For JDBC errors.
    */
   protected boolean deleteBinary(String id, Object o) throws SQLException, IllegalArgumentException
   {
      boolean rc = false;

      Connection con = getConnection();
      PreparedStatement stm = con.prepareStatement("DELETE FROM " + TABLE_NAME + " WHERE " + NAME_COL + "=? AND " + " " + TYPE_COL
            + "='" + TYPE_BINARY + "'");
      stm.setString(1, id);
      boolean tmp = stm.execute();
      if (!tmp)
      {
         // True only when exactly one row was removed. No matching row gives false. The unique
         // index on name and type allows at most one binary row per name.
         rc = (1 == stm.getUpdateCount());
      }
      else
      {
         log.warn("Delete statement returned ResultSet");
      }
      // Commit only when auto-commit is off. Otherwise the driver has already committed.
      if (!con.getAutoCommit())
      {
         con.commit();
      }
      stm.close();

      return rc;
   }

   /**
    * Delete an XML document.
    *
    * @param   resource
    *                      Resource to delete.
    * @return  True if resource was deleted.
    * @throws  SQLException          For JDBC errors.
    * @throws  IllegalArgumentException
    *   If the resource is anonymous. Database contents are identified by name, thus anonymous resources cannot be removed.
    */
   protected boolean deleteXml(XMLResource resource) throws SQLException, IllegalArgumentException
   {
      boolean rc = false;
      try
      {
         String id = resource.getId();
         if (null == id)
         {
            throw new IllegalArgumentException("Cannot remove anonymous XML resource from database (id is null)");
         }
         // Only the id is bound as a parameter. The type literal keeps a binary row with the same
         // name from being deleted.
         String sql = "DELETE FROM " + TABLE_NAME + " WHERE " + NAME_COL + "=? AND " + TYPE_COL + "='" + TYPE_XML + "'";
         Connection con = getConnection();
         PreparedStatement stm = con.prepareStatement(sql);
         stm.setString(1, id);
         stm.execute();
         if (!con.getAutoCommit())
         {
            con.commit();
         }
         stm.close();
         // True even when no row matched the id. Only an XMLDBException leaves it false.
         rc = true;
      }
      catch (XMLDBException e)
      {
         log.error("Exception occurred when deleting XML resource", e);
      }
      return rc;
   }

   /**
    * Insert a binary resource into the database.
    *
    * @param   id         Key to store the resource under.
    * @param   object     The object to store.
    * @param   overwrite  If an existing binary resource with the same key should be deleted first.
    * @return  True if resource was stored, otherwise false.
    *
    * @throws  SQLException
    *   In case of JDBC errors.
    */
   protected boolean insertBinary(String id, Object object, boolean overwrite) throws SQLException, IllegalArgumentException
   {
      boolean rc = false;

      // A failed delete is only logged and the insert still runs. If the old row is still there,
      // the unique index makes the insert fail with SQLException.
      if (overwrite)
      {
         try
         {
            deleteBinary(id, object);
         }
         catch (SQLException sqe)
         {
            log.error("Failed to delete " + id, sqe);
         }
      }

      // A null object throws NullPointerException here, after any overwrite delete has already
      // run.
      Class clz = object.getClass();
      try
      {
         if (CLASS_BYTES.equals(clz))
         {
            rc = insertBytes(id, (byte[]) object);
         }
         else if (CLASS_STRING.equals(clz))
         {
            // Strings are stored as ISO-8859-1 bytes. Characters outside that set do not survive
            // the round trip.
            rc = insertBytes(id, ((String) object).getBytes(ENCODING));
         }
         else if (CLASS_OBJECT.isInstance(object))
         {
            byte[] bytes = XmlHelper.objectToBytes(object);
            rc = insertBytes(id, bytes);
         } // else we have a serious problem.
      }
      catch (UnsupportedEncodingException e)
      {
         log.error("Exception occurred", e);
      }
      catch (IOException e)
      {
         log.error("Exception occurred", e);
      }

      return rc;
   }

   /**
    * Insert an array of bytes into the database.
    *
    * @param id    Resource Identifier.
    * @param bs    The array of bytes.
    *
    * @return True if insert was successful.
    * @throws SQLException
    */
   private boolean insertBytes(String id, byte[] bs) throws SQLException
   {
      boolean rc = false;
      Connection con = getConnection();
      String sql = "INSERT INTO " + TABLE_NAME + "( " + NAME_COL + "," + TYPE_COL + "," + VALUE_COL + ") VALUES ( ?, '"
            + TYPE_BINARY + "', ? )";
      PreparedStatement pst = con.prepareStatement(sql);
      pst.setString(1, id);
      pst.setBytes(2, bs);
      // execute returns false when there is an update count. A result set instead is treated as
      // failure.
      rc = pst.execute();
      if (!rc)
      {
         rc = (1 == pst.getUpdateCount());
      }
      else
      {
         rc = false;
      }
      if (!con.getAutoCommit())
      {
         con.commit();
      }
      pst.close();
      return rc;

   }
   /**
    * Store an XML resource in the database.
    *
    * @param   resource
    *                      The XML resource to store.
    * @return  True if resource was stored.
    * @throws  SQLException          For JDBC errors.
    */
   protected boolean insertXml(XMLResource resource, boolean overwrite) throws SQLException
   {
      boolean rc = false;
      if (overwrite)
      {
         // An anonymous resource makes deleteXml throw IllegalArgumentException here, before an id
         // can be generated below. Overwrite therefore works only for named resources.
         deleteXml(resource);
      }
      Connection con = getConnection();
      try
      {
         String id = resource.getId();
         if (null == id)
         {
            // The generated id is only logged. The caller learns nothing but the success flag.
            id = createUniqueId();
            log.warn("Generated id when inserting anonymous XML resource: " + id);
         }
         String sql = "INSERT INTO " + TABLE_NAME + "(" + NAME_COL + "," + TYPE_COL + "," + VALUE_COL + ") VALUES( ?, '"
               + TYPE_XML + "', ? )";
         PreparedStatement pstm = con.prepareStatement(sql);
         // Content that is not a String throws ClassCastException here.
         String xml = (String) resource.getContent();
         pstm.setString(1, id);
         // The length passed is the character count of the string, not a byte count.
         pstm.setCharacterStream(2, new StringReader(xml), xml.length());
         pstm.execute();
         if (!con.getAutoCommit())
         {
            con.commit();
         }
         pstm.close();
         rc = true;
      }
      catch (XMLDBException xe)
      {
         log.error("Un-handled exception when inserting.", xe);
      }
      return rc;
   }

   /** {@inheritDoc} */
   public ResultSet doQuery(String sql) throws SQLException, IllegalArgumentException
   {
      ResultSet rc = null;

      Connection c = getConnection();
      Statement st = c.createStatement();
      st.execute(sql);
      rc = st.getResultSet();

      // Neither the statement nor the result set is closed here, because closing the statement
      // would close the returned result set. The caller must close both.
      return rc;
   }


   /**
    * Create a unique id.
    *
    * @return  A unique id.
    */
   public String createUniqueId() throws SQLException
   {
      StringBuffer rc = new StringBuffer();
      rc.append("Default[");
      rc.append(getName());
      rc.append("]");
      rc.append("-");
      rc.append(System.currentTimeMillis());
      rc.append("-");
      // The counter is static, so every instance draws from one sequence seeded with the load
      // time. Two ids made in the same millisecond still differ in the last part: if the counter
      // stood at 41, the next id ends in "-42".
      rc.append(++nextUnique);
      return rc.toString();
   }

   /**
    * Get the number of resources.
    *
    * @return
    *          The number of resources.
    *
    * @throws SQLException
    */
   public int getResourceCount() throws SQLException
   {
      int rc = -1;
      Connection con = getConnection();
      Statement stm = con.createStatement();
      String sql = "SELECT COUNT(*) FROM " + TABLE_NAME;
      stm.execute(sql);
      ResultSet rs = stm.getResultSet();
      // COUNT(*) always returns exactly one row, so the result of next() is not checked.
      rs.next();
      rc = rs.getInt(1);
      rs.close();
      stm.close();
      return rc;
   }

   /**
    * Get resource list.
    *
    * @return Get list of all resources.
    *
    * @throws SQLException
    */
   public String[] getResourceList() throws SQLException
   {
      // An empty table yields a zero-length array, never null. A name stored in both an XML and a
      // binary row is listed twice.
      String[] rc = {};
      Connection con = getConnection();
      Statement stm = con.createStatement();
      String sql = "SELECT " + NAME_COL + " FROM " + TABLE_NAME;
      stm.execute(sql);
      ResultSet rs = stm.getResultSet();
      ArrayList names = new ArrayList();
      while (rs.next())
      {
         String s = rs.getString(1);
         names.add(s);
      }
      rs.close();
      stm.close();
      if (0 < names.size())
      {
         rc = new String[names.size()];
         names.toArray(rc);
      }

      return rc;
   }

   /**
    * Get a resource.
    *
    * @param id   Identifier of resource.
    *
    * @return   The resource.
    *
    * @throws IOException If reading the resource content fails.
    * @throws XMLDBException If other (Xml related) errors occur.
    * @throws SQLException If SQL errors occur.
    */
   public Resource getResource(String id) throws SQLException, IOException, XMLDBException
   {
      Resource rc = null;
      // This matches by name only, so both an XML row and a binary row with this name can be
      // returned. Only the first row is used, and its type decides which resource is built.
      String query = "SELECT * FROM " + TABLE_NAME + " WHERE " + NAME_COL + " = ?";
      PreparedStatement pstm = getConnection().prepareStatement(query);
      pstm.setString(1, id);
      ResultSet rs = pstm.executeQuery();
      if (rs.next())
      {
         if (TYPE_XML.equals(rs.getString(TYPE_COL)))
         {
            Reader reader = rs.getCharacterStream(VALUE_COL);
            String xml = readXml(reader);
            // The id serves as both identifiers of the resource.
            rc = new XMLResourceImpl(getCollection(), id, id, xml);
         }
         else if (TYPE_BINARY.equals(rs.getString(TYPE_COL)))
         {
            InputStream is = rs.getBinaryStream(VALUE_COL);
            byte[] bytes = readBytes(is);
            rc = new BinaryResourceImpl(getCollection(), id);
            rc.setContent(bytes);
         }
         else
         {
            log.warn("Invalid content of " + TYPE_COL + " column: " + rs.getString(TYPE_COL) + ", when looking for " + id);
         }
      }
      // The prepared statement is fetched back from the result set so it can be closed after the
      // result set.
      Statement stm = rs.getStatement();
      rs.close();
      if (null != stm)
      {
         stm.close();
      }
      return rc;
   }

   /**
    * Read binary data.
    *
    * @param   is  The stream to read.
    * @return  The bytes.
    * @throws IOException  If reading fails.
    */
   private byte[] readBytes(InputStream is) throws IOException
   {
      // Each chunk is copied because buf is reused on every read. The final size is known only
      // once the stream ends. For example, 2500 bytes read as 1024, 1024 and 452 give total 2500.
      FastArrayList list = new FastArrayList();
      int total = 0;
      byte[] rc = null;
      byte[] buf = new byte[1024];
      byte[] _buf;
      int check = 0;
      do
      {
         check = is.read(buf);
         // A read of zero bytes adds an empty chunk and the loop goes on. Only -1 ends it.
         if (-1 < check)
         {
            // need to copy (limit to available buffer size)
            _buf = new byte[check];
            System.arraycopy(buf, 0, _buf, 0, check);
            total += check;
            list.add(_buf);
         }
      }
      while (-1 < check);

      // create the resulting array
      rc = new byte[total];
      Iterator it = list.iterator();
      int current = 0;
      while (it.hasNext())
      {
         _buf = (byte[]) it.next();
         System.arraycopy(_buf, 0, rc, current, _buf.length);
         current += _buf.length;
      }

      return rc;
   }

   /**
    * Read an XML document.
    *
    * @param   reader  The resource to read.
    * @return  The XML document.
    */
   private String readXml(Reader reader) throws IOException
   {
      StringBuffer rc = new StringBuffer();
      char[] buf = new char[1024];
      char[] _buf;
      int check = 0;
      // check starts at 0 so the loop body runs at least once. A read of zero characters appends
      // nothing.
      while (-1 < check)
      {
         check = reader.read(buf);
         if (-1 < check)
         {
            _buf = new char[check];
            System.arraycopy(buf, 0, _buf, 0, check);
            String s = new String(_buf);
            rc.append(s);
         }
      }
      return rc.toString();
   }

   /**
    * Create an object from an HashMap which represents an SQL query response.
    *
    * @param   map
    *             HashMap containing what normally is a ResultSet.
    * @return  The object which is the result of the query.
    * @throws IllegalArgumentException
    */
   public Object createObject(Map map) throws IllegalArgumentException
   {
      Object rc = null;
      // Only a map holding a COUNT(*) entry is supported. Any other map throws
      // UnsupportedOperationException.
      if (map.containsKey("COUNT(*)"))
      {
         Object o = map.get("COUNT(*)");
         if (o instanceof Integer)
         {
            rc = o;
         }
         else
         {
            throw new IllegalArgumentException("Result of COUNT(*) *MUST* be Integer, not " + o.getClass().getName());
         }
      }
      else
      {
         throw new UnsupportedOperationException();
      }
      return rc;
   }
}
