/*
 * Exposes a table-valued attribute as a table MBean whose rows come from an SNMP table, and builds
 * the mapping entries for it from configuration fields. get resolves the management server, reads
 * the table access flags and row constraint from the parent attribute's metadata, builds a
 * ComplexTableRowProvider, then finds or creates the AxxMBTable bean and returns its MOID. The row
 * provider turns the agent's index table into row MOIDs and wraps a table iterator so each batch
 * of rows becomes attribute lists. The server reference is static and shared by every instance,
 * while each provider keeps its own cache of large index tables.
 */
package no.dravivio.il.snmp.strategy;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.AbstractAxxIterator;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.val.AxxIntConstraint;
import no.dravivio.common.val.ConstraintRepositoryImpl;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.SnmpTableIterator;
import no.dravivio.mgt.AbstractGetRowIterator;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AxxMBTable;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;

import org.apache.log4j.Category;

public class ComplexTableStrategy extends AbstractMappingStrategy {

  static Category cat = Category.getInstance("mgt.snmp.MappingStrategy");

  static ManagementServer server;
  protected MappingEntry mappingEntry;

  /**
   * Returns the MOID of the table bean, or null when the server cannot be found, the entry has no
   * SNMP OID, or querying or creating the bean throws.
   */
  public Object get(MOID moid, String attribute, MappingEntry mentry, boolean supressError, SnmpAdapter adapter) {

    // Kept in an instance field, so it holds whichever entry the most recent call on this strategy
    // used.
    mappingEntry = mentry;
    ComplexTableEntry entry = (ComplexTableEntry) mentry;
    MOID tableMoid = null;
    ManagementServer server = getServer();
    if (server == null) {
      cat.error("Could not connect to Management Server");
    } else {
      // getOID here ignores the MBean and returns the entry's configured OID unchanged.
      String snmpOid = getOID(moid, attribute, entry, supressError, adapter);
      if (snmpOid == null) {
        cat.error("Attribute " + attribute + " has no snmp mapping! moid = " + moid);
      } else {
        String rowClassname = entry.getClassName();
        String oidPrefix = entry.getContext();

        /*
         * retrieve attribute info
         */
        String parentIndex = null;
        // If the bean info lookup throws, tableAccess stays 0 and no row constraint is set, so the
        // table is created with no add or delete.
        int tableAccess = 0;
        AxxIntConstraint rowsConstraint = null;
        try {
          MBeanInfo parentInfo = server.getMBeanInfo(moid);
          MBeanAttributeInfo attInfo = parentInfo.getAttribute(attribute);

          if (attInfo != null) {

            tableAccess = attInfo.getTableAccess();
            String constrId = attInfo.getConstraintId();
            rowsConstraint = (AxxIntConstraint) ConstraintRepositoryImpl.getInstance().getConstraint(constrId);

          } else {
            // set add/delete
            tableAccess = 1 | 2;

            if (cat.isDebugEnabled()) {
              cat.debug("Could not find attribute info for " + moid + ":" + attribute + ", table ops set to add/delete");
            }
          }
        } catch (Exception e) {
          cat.warn("Could not find bean info for " + moid + ", table operation disabled", e);
        }

        // The parent index is the text after the first colon of the object id, e.g. "row:1.4"
        // gives "1.4"; with no colon, indexOf returns -1 and the whole id is kept.
        if (entry.hasParentIndex()) {
          String oid = moid.getObjectId().toString();
          parentIndex = oid.substring(oid.indexOf(":") + 1);
        }
        AxxMBTable.RowProvider rowProvider = getRowProvider(rowClassname, oidPrefix, snmpOid, parentIndex, rowsConstraint);
        // The table bean id is derived from the attribute and the parent MOID, so each parent and
        // attribute pair maps to its own table bean on the same resource.
        tableMoid = new MOID("no.dravivio.mgt.AxxMBTable", createOid(attribute, moid, entry), moid.getResourceId());
        try {
          // Querying before creating lets repeated calls reuse the existing bean; when several
          // match, the first one is returned.
          MOIDList ml = server.queryMBeans(tableMoid);
          if (ml.size() == 0) {
            // The signature must list types in the same order as params; Integer.TYPE names the
            // primitive int so the constructor taking int is matched.
            String signature[] = { AxxMBTable.RowProvider.class.getName(), Integer.TYPE.getName() };

            Object params[] = { rowProvider, new Integer(tableAccess) };
            server.create(tableMoid, params, signature);
          } else {
            tableMoid = ml.getMOID(0);
          }
        } catch (Exception ex) {
          cat.error("ComplexTableStrategy get moid=" + moid + " attribute=" + attribute, ex);
          return null;
        }
      }
    }
    return tableMoid;
  }

  /**
   * Example with an empty MOID context, entry context "p.", attribute "Rows" and id "7": the
   * result is "p.Rows.7". With context "c." and id "c.7", the first context-length characters are
   * cut from the id, also giving "c.Rows.7", so the id must be at least as long as the context.
   */
  private String createOid(String attribute, MOID moid, MappingEntry entry) {
    StringBuffer newOid = new StringBuffer();
    // no context defined
    if (moid.getContext().length() == 0) {
      if (entry.getContext() != null)
        newOid.append(entry.getContext());
      newOid.append(attribute);
      newOid.append(".");
      newOid.append(moid.getObjectId().getId());
    } else {
      newOid.append(moid.getContext());
      newOid.append(attribute);
      newOid.append(".");
      newOid.append(moid.getObjectId().getId().substring(moid.getContext().length()));
    }

    return newOid.toString();
  }

  /**
   * Protected hook so subclasses can supply a different row provider from the same inputs.
   */
  protected AxxMBTable.RowProvider getRowProvider(
    String rowClassname,
    String oidPrefix,
    String snmpOid,
    String parentIndex,
    AxxIntConstraint rowsConstraint) {

    return new ComplexTableRowProvider(rowClassname, oidPrefix, snmpOid, parentIndex, rowsConstraint);

  }

  public String getOID(MOID mbean, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
    ComplexTableEntry tableEntry = (ComplexTableEntry) entry;
    String snmpOid = tableEntry.getSnmpOid();
    if (cat.isDebugEnabled())
      cat.debug("ComplexTableStrategy::getOID(" + mbean + " " + attribute + " " + "snmpOID=" + snmpOid);

    return snmpOid;
  }

  /**
   * Writing the table attribute has no effect.
   */
  public void set(
    MOID moid,
    String attribute,
    MappingEntry entry,
    SnmpAdapter adapter,
    Object value,
    boolean supressError) {

  }

  /**
   * snmpOID and className are required and a missing one makes this return null; parentIndexed is
   * enabled only by "true" in any case, and oidName may stay null.
   */
  public MappingEntry createEntry(String mbean, String attribute, Map fields) {
    String className = null;
    String snmpOID = null;
    boolean parentInd = false;

    snmpOID = readValue(fields, "snmpOID", "value", mbean, attribute, true);
    if (snmpOID == null)
      return null;

    className = readValue(fields, "className", "value", mbean, attribute, true);
    if (className == null)
      return null;
      
    String parIndStr = readValue(fields, "parentIndexed", "value", mbean, attribute, false);
    if (parIndStr != null)
      parentInd = parIndStr.equalsIgnoreCase("true");
    
    String oidName = readValue(fields, "oidName", "value", mbean, attribute, false);
    
    if (cat.isDebugEnabled())
      cat.debug("ComplexTableStrategy: create entry " + mbean + " " + attribute + " " + snmpOID + " " + className + " " + parentInd);

    return new ComplexTableEntry(mbean, attribute, snmpOID, oidName, className, parentInd, this);
  }

  /**
   * fields maps a tag name to a map of its attribute values; a missing tag is logged only when
   * mustExist is set, but a present tag lacking the attribute is always logged.
   */
  protected String readValue(Map fields, String tagname, String attrName, String mbean, String attribute, boolean mustExist) {

    String retval = null;
    Map values = (Map) fields.get(tagname);
    if (values == null) {
      if (mustExist)
        cat.error(getClass().getName() + ": " + tagname + " not defined for " + mbean + "." + attribute);
      return null;
    }

    retval = (String) values.get(attrName);
    if (retval == null)
      cat.error("ComplexTableStrategy: snmpOID missing value for " + mbean + "." + attribute);
    return retval;
  }

  /**
   * The lookup is repeated on each call until it returns a server; after that the static reference
   * is reused by every instance.
   */
  protected ManagementServer getServer() {
    if (server == null) {
      server = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", false);
    }
    return server;
  }

  /**
   * Supplies rows for one SNMP table, optionally limited to the rows under a parent index given by
   * startIndex.
   */
  public static class ComplexTableRowProvider implements AxxMBTable.RowProvider {

    protected String tableOid;
    protected String startIndex;
    protected String oidPrefix;
    protected String rowClassname;
    protected AxxIntConstraint rowsConstraint;
    protected transient SnmpAdapter adapter = null;
    /**
     * Index tables with more rows than this are kept in tableCache for later calls.
     */
    protected int CACHE_THRESHOLD = 20;

    public ComplexTableRowProvider(
      String rowClassname,
      String oidPrefix,
      String tableOid,
      String startIndex,
      AxxIntConstraint rowsConstraint) {
      this.tableOid = tableOid;
      this.oidPrefix = oidPrefix;
      this.startIndex = startIndex;
      this.rowClassname = rowClassname;
      this.rowsConstraint = rowsConstraint;
    }

    /**
     * Builds one MOID per row of the index table, using the first column of each row as the row
     * index.
     */
    public MOID[] getRows(ManagedResource mr) {
      SnmpResource resource = (SnmpResource) mr;
      RID rid = resource.getRID();
	  SnmpAdapter adapter = resource.getAdapter();
      String tableOid = this.tableOid;

      /*
       * Table is indexed by partial index, build array of available
       * index
       */
      SnmpTable table = null;
      String hashKey = null;
      // The key includes the start index so providers for different parents on the same table OID
      // keep separate cache entries, e.g. "1.3.6:5".
      if (startIndex != null)
        hashKey = tableOid + ":" + startIndex;
      else
        hashKey = tableOid;

      table = (SnmpTable) tableCache.get(hashKey);
      // A cached table is handed to the adapter together with the OID; the adapter returns the
      // table that is used from here on.
      table = adapter.getIndexTable(tableOid, table, startIndex, null);

      // Tables at or below the threshold are not stored; a stored entry is only replaced, never
      // removed, here.
      if (table.getRowCount() > CACHE_THRESHOLD)
        tableCache.put(hashKey, table);

      // add prefix
      if (oidPrefix != null)
        tableOid = oidPrefix + tableOid;

      MOID[] moids = new MOID[table.getRowCount()];
      for (int i = 0; i < moids.length; i++) {
        // Example: prefix "p.", OID "1.3" and index value "4" give the row id "p.1.3:4".
        String id = tableOid + ":" + (String) table.getValueAt(i, 0);
        moids[i] = new MOID(rowClassname, id, rid);
      }

      return moids;
    }
    public AxxIterator getRowIterator(ManagedResource mr, String[] fields) {
      return new GetRowIterator(mr, fields);
    }

    /**
     * Lets the shared row iterator base class fetch its rows through getRows.
     */
    private class GetRowIterator extends AbstractGetRowIterator {
      public MOID[] fetchRows(ManagedResource mr) {
        return ComplexTableRowProvider.this.getRows(mr);
      }
      public GetRowIterator(ManagedResource mr, String[] fields) {
        super(mr, fields);
      }
    }

    private HashMap tableCache = new HashMap();

    public String getRowClassname() {
      return rowClassname;
    }

    public AxxIntConstraint getRowsConstraint() {
      return rowsConstraint;
    }

    /**
     * Turns each batch from the SNMP table iterator into one AttributeList per row.
     */
    private class IndexedIterator extends AbstractAxxIterator {
      private SnmpTableIterator sti;
      private RID rid;

      public IndexedIterator(SnmpTableIterator sti, RID rid) {
        this.sti = sti;
        this.rid = rid;
      }
      /**
       * Returns null once the underlying iterator yields no table; rows of the data table and its
       * index table are paired by position.
       */
      public Object[] next_n(int num) {
        SnmpTable st = sti.next_n_table(num);
        if (st == null)
          return null;
        if (cat.isDebugEnabled())
          cat.debug("sti returned: " + st.print_table());
        SnmpTable stidx = st.getIndexTable();

        // These consistency checks run only when debug logging is on.
        if (cat.isDebugEnabled()) {
          if (tableOid == null)
            cat.error("tableOid == null");
          if (stidx == null)
            cat.error("stidx==null");
          if (stidx != null && st.getRowCount() != stidx.getRowCount())
            cat.error("st.getRows(): " + st.getRowCount() + " but stidx.getRows(): " + stidx.getRowCount());
        }
        Object[] objs = new Object[st.getRowCount()];
        for (int i = 0; i < st.getRowCount(); i++) {
          AttributeList hm = new AttributeList();
          for (int j = 0; j < st.getColumnCount(); j++) {
            hm.add(st.getColumnName(j), st.getValueAt(i, j));
          }
          // The "Id" MOID is built the same way as in getRows, so iterated rows and fetched rows
          // share ids.
          if (stidx != null) {
            StringBuffer id = new StringBuffer();
            if (oidPrefix != null)
              id.append(oidPrefix);
            id.append(tableOid);
            id.append(":");
            id.append(stidx.getValueAt(i, 0));
            hm.add("Id", new MOID(rowClassname, id.toString(), rid));
          }
          if (cat.isDebugEnabled())
            cat.debug("obj[" + i + "] = " + hm);
          objs[i] = hm;
        }
        return objs;
      }

      public boolean hasNext() {
        return sti.hasNext();
      }

      public int size() {
        return sti.size();
      }

      public void close() {
        sti.close();
      }
    }
    /**
     * The bean MOID uses the OID prefix as its object id, and the iterator overload is chosen by
     * whether a start index was configured.
     */
    public AxxIterator getAttributes(ManagedResource mr, String[] fields) {
      SnmpResource resource = (SnmpResource) mr;
      RID rid = resource.getRID();

      MOID bean = new MOID(rowClassname, oidPrefix, rid);
      SnmpTableIterator sti;

      if (startIndex == null) {
        sti = resource.getIterator(bean, tableOid, fields, false);
      } else {
        sti = resource.getIterator(bean, tableOid, fields, startIndex, false);
      }
      return new IndexedIterator(sti, rid);
    }
  }
}
