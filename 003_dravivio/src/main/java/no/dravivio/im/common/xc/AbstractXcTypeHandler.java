/*
 * Offers shared plumbing for management type handlers that read cross-connection and port data
 * through a management server and SNMP tables. getContext pulls the MBeanContext from the fabric,
 * and the attribute methods and SnmpTableInfo use it to reach the management server or the
 * resource's SNMP adapter. Where clauses arrive as AttributeLists and are turned into SNMP index
 * filters such as "slot.port" by the getFilter overloads, while getWhere builds them back from
 * numbers. SnmpTableInfo fetches one row or iterates a table, and SnmpIteratorTransformer turns
 * each raw row into named attributes. The getLayer overloads map a CBKLM index to a layer number 1
 * to 4.
 */
package no.dravivio.im.common.xc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.Logger;
import no.dravivio.common.StringUtil;
import no.dravivio.common.config.ContId;
import no.dravivio.common.expr.IWhere;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.SnmpTableIterator;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.fabric.AbstractTypeHandler;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MBeanContextProvider;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

import org.apache.commons.collections.Transformer;

public abstract class AbstractXcTypeHandler extends AbstractTypeHandler implements XcConstants {

  protected static Logger log = Logger.getLogger("XcHandler");

  /**
   * Filled only by setContraintContainerId, so it stays null until that is called with a context.
   */
  private ContId contraintContainerId = null;

  public ContId getContraintContainerId() {
    return contraintContainerId;
  }

  public void setContraintContainerId(MBeanContext context) {
    // Copies the id of the resource's constraint repository.
    this.contraintContainerId = new ContId(context.getResource().getConstraintRepository().getId().getId());
  }

  public MOID create(AttributeList attributes, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
    // Creation is refused for every XC type handled here.
    throw new UnsupportedOperationException("create not supported");
  }

  public AttributeList delete(MOID moid, Boolean force, IStatusFeedback fb) throws MBeanException, IllegalArgumentException {
    throw new UnsupportedOperationException("delete not supported");
  }

  /**
   * Writes the new values, then reads back every attribute named in the MBean info, so the caller
   * gets the full current state rather than only the changed ones.
   */
  public AttributeList setAttributes(MOID moid, AttributeList atts) throws MBeanException {
    AttributeList rc = null;
    ManagementServer ms = getContext().getManagementServer();
    ms.setAttributes(moid, atts);
    MBeanAttributeInfo[] infos = getContext().getManagementServer().getMBeanInfo(moid).getAttributes();
    String[] attNames = new String[infos.length];
    for (int i = 0; i < attNames.length; i++) {
      attNames[i] = infos[i].getName();
    }
    rc = getAttributes(moid, attNames);
    return rc;
  }

  public AttributeList getAttributes(MOID moid, String[] attributes) throws OperationException {
    AttributeList rc = null;
    ManagementServer ms = getContext().getManagementServer();
    // The first read may fail because the MBean is not registered yet; the catch block tries to
    // bring it into existence and then reads exactly once more.
    try {
      rc = ms.getAttributes(moid, attributes);
    }
    catch (Exception e) {
      // Only a missing instance whose class name contains "XC" is created directly; a failed
      // create is just logged, and the retry below decides the outcome.
      if (e instanceof InstanceNotFoundException && moid != null && moid.getClassname().indexOf("XC") != -1) {
        try {
          ms.create(moid, null, null);
        }
        catch (Exception e1) {
          log.warn("Failed creating XC mbean " + moid, e1);
        }
      }
      else {
        // Any other failure triggers a query for this one MOID before the retry.
        QueryPathElement[] paths = new QueryPathElement[]{new QueryPathElement(null, null, null, moid, null)};
        ms.queryMBeans(new QueryPath(paths));
      }
      try {
        rc = ms.getAttributes(moid, attributes);
      }
      catch (MBeanException ex) {
        throw new OperationException("Unable to retrieve attributes: " + ex.getMessage(), moid);
      }
    }
    return rc;
  }

  /**
   * Slot takes priority over Id: Slot 3 with Port 7 gives "3.7", Slot 3 alone gives "3", and Port
   * without Slot is ignored. With neither Slot nor Id, or a null where, the result is null. The
   * where must be an AttributeList.
   */
  protected String getFilter(IWhere where) {
    String filter = null;
    if (where != null) {
      AttributeList whereList = (AttributeList) where;
      Object slot = whereList.getValue("Slot");
      Object port = whereList.getValue("Port");
      MOID moid = (MOID) whereList.getValue("Id");
      if (slot != null) {
        filter = String.valueOf(slot);
        if (port != null) filter = filter + '.' + port;
      }
      else if (moid != null) {
        filter = getFilter(moid);
      }
    }
    return filter;
  }

  /**
   * Accepts an Integer, a numeric String (a non-numeric one throws NumberFormatException) or an
   * AxxEnum's value; any other type is logged and yields null, as does a missing value.
   */
  protected Integer getFilterInt(IWhere where, String name) {
    Integer result = null;
    if (where != null) {
      AttributeList list = (AttributeList) where;
      Object val = list.getValue(name);
      if (val != null) {
        if (val instanceof Integer) {
          result = (Integer) val;
        }
        else if (val instanceof String) {
          result = new Integer((String) val);
        }
        else if (val instanceof AxxEnum) {
          result = new Integer(((AxxEnum) val).value());
        }
        else log.warn("Unable to convert " + val + " to integer");
      }
    }
    return result;
  }

  protected String getFilter(MOID moid) {
    // Strips the object id with StringUtil.substringFrom on ':' to get the index part used as an
    // SNMP filter.
    String oid = moid.getObjectId().getId();
    return StringUtil.substringFrom(oid, ':', 1);
  }

  protected AttributeList getWhere(int slot, int port) {
    return getWhere(new Integer(slot), new Integer(port));
  }

  /**
   * Mirrors getFilter(IWhere): Port is only added when Slot is present, so a null slot gives an
   * empty where.
   */
  protected AttributeList getWhere(Integer slot, Integer port) {
    AttributeList where = new AttributeList();
    if (slot != null) {
      where.add("Slot", slot);
      if (port != null) where.add("Port", port);
    }
    return where;
  }

  protected static int getLayer(MOID victim) {
    String oid = victim.getObjectId().getId();
    // The index part is cut again on '.' and the remainder is parsed as an SPCBKLM.
    String index = StringUtil.substringFrom(oid, ':', 1);
    String cbklm = StringUtil.substringFrom(index, '.', 2);
    return getLayer(new SPCBKLM(cbklm));
  }

  protected static int getLayer(SPCBKLM spcbklm) {
    int layer = -1;
    CBKLM cbklm = spcbklm.getCbklm();
    // At least five bytes are read, index 4 down to 0.
    byte[] array = cbklm.byteValue();
    int zeros = 0;
    // count trailing zero bytes of the CBKLM value
    for (int i = 4; i >= 0 && array[i] == 0; i--, zeros++);
    layer = getLayerForZeros(zeros);
    return layer;
  }

  protected static int getLayer(IWhere where) {
    Object layerObj = ((AttributeList) where).getValue("Layer");
    // Layer must be an AxxEnum or a Number; the enum's integer value is used as is.
    return layerObj instanceof AxxEnum ? ((AxxEnum) layerObj).value() : ((Number)layerObj).intValue();
  }

  protected static int getLayerForZeros(int count) {
    int layer;
    // One trailing zero byte, or five, has no layer and throws.
    switch (count) {
      case 0: layer = 1; break;
      case 2: layer = 2; break;
      case 3: layer = 3; break;
      case 4: layer = 4; break;
      default: throw new IllegalArgumentException("Unknown layer for " + count + " zeros");
    }
    return layer;
  }

  protected MBeanContext getContext() {
    MBeanContext result = null;
    // The fabric must implement MBeanContextProvider, or the cast fails.
    MBeanContextProvider provider = (MBeanContextProvider) getFabric();
    result = provider.getMBeanContext();
    return result;
  }

  protected ManagedResource getResource() {
    return getContext().getResource();
  }

  /**
   * Holds the OIDs for one SNMP table: the table OID is prefix plus "Table", and each column OID
   * is the prefix plus its suffix. For example, prefix "p" with column "X" gives "pTable" and
   * "pX".
   */
  protected class SnmpTableInfo {

    private String tableOid;
    private String[] columnOids;
    private SnmpIteratorTransformer trans;

    public SnmpTableInfo(String prefix, String[] columnOids, MBeanContext context, String mbeanClassname) {
      // Takes the attribute infos of the named MBean class, so the columns map by position to that
      // class's attributes.
      this(prefix, columnOids, getAttInfos(context, mbeanClassname));
    }

    public SnmpTableInfo(String prefix, String[] columnOids, MBeanAttributeInfo[] attInfos) {
      tableOid = prefix + "Table";
      this.columnOids = new String[columnOids.length];
      for (int i = 0; i < columnOids.length; i++) this.columnOids[i] = prefix + columnOids[i];
      trans = new SnmpIteratorTransformer(attInfos);
    }

    /**
     * Wraps the raw SNMP iterator, so each row comes out as a list of named attributes.
     */
    public AxxIterator iterator(MBeanContext context, String filter) {
      SnmpTableIterator iter = snmpIterator(context, filter);
      return new AxxIteratorWrapper(iter, trans);
    }

    /**
     * Reads one row by appending ".filter" to every column OID, for example "pX.3.7". Returns null
     * when the adapter returns no values. The transformer pairs values with attribute infos by
     * position, so the map's order has to follow columnOids.
     */
    public AttributeList getRow(MBeanContext context, String filter) {
      PortInfo result = null;
      SnmpAdapter adapter = getAdapter(context);
      List<String> oids = new ArrayList<String>();
      for (int i = 0; i < columnOids.length; i++) {
        String oid = columnOids[i];
        oids.add(oid + '.' + filter);
      }
      Map atts = adapter.getAttributes(oids, true, null);
      if (!atts.isEmpty()) {
        result = new PortInfo();
        AttributeList list = (AttributeList) trans.transform(atts.values());
        result.addAll(list);
      }
      return result;
    }

    public SnmpTableIterator snmpIterator(MBeanContext context, String filter) {
      SnmpAdapter adapter = getAdapter(context);
      return adapter.getSnmpTableIterator(tableOid, columnOids, filter, null);
    }

    private SnmpAdapter getAdapter(MBeanContext context) {
      ManagedResource res = context.getResource();
      // The resource must be an SnmpResource.
      SnmpResource snmpRes = (SnmpResource) res;
      return snmpRes.getAdapter();
    }
  }

  /**
   * Converts a row of SNMP cell values into a PortInfo of Attributes, naming each cell from
   * attInfos at the same position. Attributes of AxxEnum type get a converter that wraps the
   * integer cell with the attribute's constraint id; all others pass through unchanged.
   */
  class SnmpIteratorTransformer implements Transformer {
    private MBeanAttributeInfo[] attInfos;
    private Transformer[] transformers;

    public SnmpIteratorTransformer(MBeanAttributeInfo[] attInfos) {
      this.attInfos = attInfos;
      transformers = new Transformer[attInfos.length];
      for (int i = 0; i < attInfos.length; i++) {
        MBeanAttributeInfo info = attInfos[i];
        String type = info.getType();
        if (AxxEnum.class.getName().equals(type)) {
          transformers[i] = new Transformer() {
            public Object transform(Object val) {
              int ival = ((Integer)val).intValue();
              String cid = info.getConstraintId();
              return new AxxEnum(ival, cid);
            }
          };
        }
      }
    }

    public Object transform(Object data) {
      Collection row;

      // A whole SnmpTable is accepted only with at most one row, and row 0 is used; anything else
      // must already be a Collection of cells.
      if (data instanceof SnmpTable) {
        SnmpTable table = (SnmpTable) data;
        if (table.getRowCount() > 1) throw new IllegalArgumentException("Each table should have at most 1 elt.");
        row = table.getRow(0);
      }
      else {
        row = (Collection) data;
      }
      PortInfo rowList = new PortInfo();
      int j = 0;
      // The j-th cell takes the j-th attribute info, so a row must not have more cells than there
      // are infos.
      for (Iterator i = row.iterator(); i.hasNext();) {
        Object cell = i.next();
        MBeanAttributeInfo attInfo = attInfos[j];
        Transformer trans = transformers[j];
        Object value;
        if (trans != null) {
          value = trans.transform(cell);
        }
        else {
          value = cell;
        }
        Attribute att = new Attribute(attInfo.getName(), value);
        rowList.add(att);
        j++;
      }
      return rowList;
    }
  }

  /**
   * Linear name match; select must not be null.
   */
  protected boolean isSelected(String[] select, String attName) {
    boolean res = false;
    for (int i = 0; i < select.length; i++) {
      String name = select[i];
      if (name.equals(attName)) return true;
    }
    return res;
  }

  /**
   * Drains the iterator three items at a time to standard output and closes it. The caller gets an
   * empty iterator, since everything has been consumed.
   */
  protected AxxIterator print(AxxIterator it) {
    while (it.hasNext()) {
      Object[] values = it.next_n(3);
      for (int i = 0; i < values.length; i++) {
        Object val = values[i];
        if (val instanceof AttributeList) {
          AttributeList l = (AttributeList) val;
          System.out.println(l.toColumnString() + "\n");
        }
        else {
          System.out.println(val.toString());
        }
      }
    }
    it.close();
    return new EmptyIterator();
  }

  /**
   * Keeps the class's attributes in their original order, minus those whose names appear in
   * exclude.
   */
  protected MBeanAttributeInfo[] getFilteredAttInfos(MBeanContext ctx, String cn, String[] exclude) {
    MBeanAttributeInfo[] allAtts = getAttInfos(ctx, cn);
    ArrayList<MBeanAttributeInfo> holder = new ArrayList<MBeanAttributeInfo>();
    for (int i = 0; i < allAtts.length; i++) {
      boolean include = true;
      for (int j = 0; j < exclude.length && include; j++) {
        if (allAtts[i].getName().equals(exclude[j])) include = false;
      }
      if (include) holder.add(allAtts[i]);
    }
    MBeanAttributeInfo[] rc = new MBeanAttributeInfo[holder.size()];
    rc = holder.toArray(rc);
    return rc;
  }
}
