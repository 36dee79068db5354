/*
 * Reads the cross-connects of a managed resource and turns each one into an AttributeList, either
 * by walking an SNMP table or from a cached bulk-transfer table. readXcs returns an XcIterator
 * that pulls SNMP rows in batches, builds each record with createList and buffers the records
 * until next_n hands them out. bulkReadXcs chains four queries on the bulk table and wraps them in
 * a PortAppender, which adds port MOIDs to each record as it is read. Both paths map slot and port
 * numbers to port MOIDs through resolvePort, which switches on the module id that slotCfg holds
 * for the slot and writes some per-slot lookups back into that same map. The bulk table is reused
 * across calls until validXcBulkStamp sees a changed slot counter.
 */
package no.dravivio.im.AXXEDGE.xc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import no.dravivio.common.AbstractAxxIterator;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.SnmpTableIterator;
import no.dravivio.im.IMLookup;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.bulk.BulkTransferMBean;
import no.dravivio.im.common.bulk.XcTable;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.RID;

import org.apache.commons.collections.Transformer;

public class AllXcLoader implements no.dravivio.im.common.xc.XcConstants {
  // ---------------------------------------------------------------------------
  // Private members
  // ---------------------------------------------------------------------------
  private static Logger log = Logger.getLogger();
  /**
   * Static, so every iterator shares this zero-length array; next_n returns it whenever nothing is
   * buffered.
   */
  static AttributeList EMPTY_LIST[] = new AttributeList[0];
  
  // Installation specific members
  // ---------------------------------------------------------------------------
  protected static final int STEP = 1;
  /**
   * Holds the Id MOIDs of the last batch getNext read; it belongs to the loader, so all
   * XcIterators of one loader write to the same collection.
   */
  protected transient Collection readMoids = new ArrayList();
  
  /**
   * The IDX_ values are positions in each SNMP row; createList reads and casts by these positions,
   * so a row must carry at least 14 values in this order.
   */
  private static final int
  // Membership enums
  MEMBR_PP = 1, MEMBR_WAN = 4,
  // Table indexes
  IDX_SLOTA = 0, IDX_PORTA = 1, IDX_CBKLMA = 2,
  IDX_SLOTB = 3, IDX_PORTB = 4, IDX_CBKLMB = 5,
  IDX_DESCR = 6, IDX_DIR = 7, IDX_TERM = 8, IDX_MEMBR = 9,
  IDX_PROT = 10, IDX_SLOTP = 11, IDX_PORTP = 12, IDX_CBKLMP = 13;
  
  // Installation specific members
  // ---------------------------------------------------------------------------
  protected String ppXcClname = "no.dravivio.im.AXXEDGE.xc.PPXC";
  /**
   * createList picks this class for bidirectional WAN members, UpWANXC when the A slot holds a WAN
   * module and DownWANXC when the B slot does.
   */
  protected String wanBidirClname = "no.dravivio.im.AXXEDGE.xc.WANXC";
  protected String wanUpClname = "no.dravivio.im.AXXEDGE.xc.UpWANXC";
  protected String wanDownClname = "no.dravivio.im.AXXEDGE.xc.DownWANXC";
  /**
   * These defaults can be overwritten for the whole loader by the XcIterator constructor (slot,
   * LANX and WANX classes), and resolvePort prefers snmpPrms values over them.
   */
  private String slotClass = "no.dravivio.im.AXXEDGE.slot.Slot";
  private String sdhPortClass = "no.dravivio.im.AXXEDGE.sdh.SDHPort";
  private String pdhPortClass = "no.dravivio.im.AXXEDGE.pdh.PDHPort";
  private String wanPortClass = "no.dravivio.im.AXXEDGE.ethernet.WANPort";
  private String lanxPortClass = "no.dravivio.im.AXXEDGE.ethernet.LANX";
  private String wanxPortClass = "no.dravivio.im.AXXEDGE.ethernet.WANX";
  
  /**
   * Bulk table kept between bulkReadXcs calls; set back to null when a fetched table is not
   * initialised.
   */
  private XcTable bulkXcTable = null;
  /**
   * The eight slot counters last read by validXcBulkStamp; null until its first call.
   */
  private Long[] bulkStamp = null;
  
  // ---------------------------------------------------------------------------
  // Inner class for the XC iterator
  // ---------------------------------------------------------------------------
  
  class XcIterator extends AbstractAxxIterator {
    private ManagedResource res;
    private SnmpTableIterator currentIter;
    private transient Collection buffer = new ArrayList();
    private AxxEnum layerEnum;
    private String oidPrefix;
    private Map snmpPrms;
    private Map slotConfig;
    
    /**
     * Takes the table OID, column list, layer and OID prefix from snmpPrms; readInv is not read
     * here.
     */
    public XcIterator(MBeanContext context, boolean readInv, String filter,
    Map snmpPrms, Map slotCfg, SnmpAdapter adapter) {
      
      res = context.getResource();
      
      layerEnum = (AxxEnum)snmpPrms.get("XC_LAYER");
      String tblOid = (String)snmpPrms.get("TABLE_OID");
      String tblCols[] = (String[])snmpPrms.get("TABLE_COLS");
      oidPrefix = (String)snmpPrms.get("XC_BASEOID");
      String moidContext = (String)snmpPrms.get("XC_CONTEXT");
      if (moidContext != null) {
        // XC_CONTEXT goes in front of the base, so context "C:" with base "B." gives "C:B.", to
        // which createList appends "PpEntry:" or "WanTableEntry:" and the row index.
        oidPrefix = moidContext+oidPrefix;
      }
      slotConfig = slotCfg;
      this.snmpPrms = snmpPrms;
      
      // Set slottype if set in f5k file
      String newSlot = (String)snmpPrms.get("SLOT_CLASS");
      // Writes to the outer loader's fields, so the override stays in force for later iterators
      // and resolvePort calls even when their snmpPrms lack these keys.
      if (newSlot != null) {
        slotClass = newSlot;
      }
      String newLanx = (String)snmpPrms.get("LANX_CLASS");
      if (newLanx != null) {
        lanxPortClass = newLanx;
      }
      String newWanx = (String)snmpPrms.get("WANX_CLASS");
      if (newWanx != null) {
        wanxPortClass = newWanx;
      }
      
      // Only opens the SNMP iterator; rows are fetched lazily by getNext.
      currentIter = adapter.getSnmpTableIterator(tblOid, tblCols, filter, null);
    }
    
    /**
     * Rows that hasNext already buffered count towards n, so hasNext buffering 1 row and then
     * next_n(10) asks SNMP for 9 more and returns up to 10 lists; everything buffered is returned
     * and the buffer emptied.
     */
    public Object[] next_n(int n) {
      int size = buffer.size();
      int n2 = n-size;
      // The count is only logged; the result comes from the buffer, so a -1 from an exhausted
      // table yields EMPTY_LIST.
      int count = getNext(n2);
      if (log.isDebugEnabled()) {
        log.debug("XcItertor: getNext(n2) returned "+count);
      }
      Object[] result;
      if (!buffer.isEmpty()) {
        result = (AttributeList[])buffer.
        toArray(new AttributeList[buffer.size()]);
      } else {
        result = EMPTY_LIST;
      }
      buffer.clear();
      return result;
    }
    
    /**
     * Reads STEP rows at a time until a batch yields rows or the table is exhausted. Rows read
     * here are kept in buffer for the next next_n call.
     */
    public boolean hasNext() {
      boolean result = false;
      if (buffer.size() > 0) {
        result = true;
      } else {
        int count = getNext(STEP);
        // Batches that return zero rows are skipped, so hasNext is false only when the SNMP
        // iterator is exhausted.
        while (count != -1 && count == 0) {
          count = getNext(STEP);
        }
        result = count != -1;
      }
      return result;
    }
    
    /**
     * Returns the number of rows appended to buffer, 0 for an empty batch, or -1 once the SNMP
     * iterator has nothing more. readMoids is cleared per batch, so it only holds the MOIDs of the
     * last batch.
     */
    private int getNext(int n) {
      // Returns -1 without touching readMoids when the SNMP iterator has nothing left.
      int result = -1;
      if (currentIter.hasNext()) {
        readMoids.clear();
        result = 0; // number of rows read, -1 when the table is exhausted
        // The table may hold fewer than n rows near the end.
        SnmpTable table = currentIter.next_n_table(n);
        // Row j of the index table holds that row's instance index, which createList puts into the
        // cross-connect's MOID instance string.
        SnmpTable idxTable = table.getIndexTable();
        int rowcount = table.getRowCount();
        for (int j=0;j<rowcount;j++) {
          List row = table.getRow(j);
          String idx = (String)idxTable.getValueAt(j, 0);
          AttributeList list = new AttributeList();
          createList(list, row, snmpPrms, slotConfig, oidPrefix, idx, res);
          // createList stores a null Id when the membership is neither point-to-point nor WAN with
          // direction 2, so null can land in readMoids.
          MOID xcMoid = (MOID)list.getValue("Id");
          readMoids.add(xcMoid);
          // Every row of this iterator gets the same XC_LAYER value.
          list.add("Layer", layerEnum);
          buffer.add(list);
          result++;
        }
      }
      return result;
    }
    
    public int size() {
      // Rows are only counted as they are read, so no total is known.
      return UNKNOWN_SIZE;
    }
    
    public void close() {
      // Releases the SNMP table iterator; the buffer is left as it is.
      if (null != currentIter) currentIter.close();
    }
    
  }
  
  // ---------------------------------------------------------------------------
  // Inner class for the port appender annotation class
  // ---------------------------------------------------------------------------
  
  class PortAppender implements Transformer {
    ManagedResource res = null;
    Map snmpPrms = null;
    Map slotCfg = null;
    
    /**
     * Used by AxxIteratorWrapper in the bulk path to add port MOIDs to each bulk record as it
     * passes through.
     */
    public PortAppender(MBeanContext ctx, Map snmpPrms, Map slotConfig) {
      res = ctx.getResource();
      this.snmpPrms = snmpPrms;
      this.slotCfg = slotConfig;
    }
    
    /**
     * Missing A or B slot or port becomes 0, and resolvePort maps slot 0 to MOID.NULL, so AMOID
     * and BMOID are always set; ProtectionMOID is added only when the A2 pair is incomplete.
     */
    public Object transform(Object arg0) {
      AttributeList list = (AttributeList)arg0;
      Integer slotA = (Integer)list.getValue("ASlot");
      Integer portA = (Integer)list.getValue("APort");
      Integer slotB = (Integer)list.getValue("BSlot");
      Integer portB = (Integer)list.getValue("BPort");
      
      Integer slotA2 = (Integer)list.getValue("A2Slot");
      Integer portA2 = (Integer)list.getValue("A2Port");
      Integer slotB2 = (Integer)list.getValue("B2Slot");
      Integer portB2 = (Integer)list.getValue("B2Port");
      
      slotA = (slotA != null ? slotA : new Integer(0));
      portA = (portA != null ? portA : new Integer(0));
      slotB = (slotB != null ? slotB : new Integer(0));
      portB = (portB != null ? portB : new Integer(0));
      
      MOID portA_MOID = resolvePort(slotA, portA, snmpPrms, slotCfg, res);
      MOID portB_MOID = resolvePort(slotB, portB, snmpPrms, slotCfg, res);
      
      list.add("AMOID", portA_MOID);
      list.add("BMOID", portB_MOID);
      
      // A2MOID needs both A2 values; if either is null the protection slot and port are resolved
      // instead, again with 0 for null.
      if (portA2 != null && slotA2 != null) {
        MOID portA2_MOID = resolvePort(slotA2, portA2, snmpPrms, slotCfg, res);
        list.add("A2MOID", portA2_MOID);
      } else {
        Integer slotP = (Integer)list.getValue("ProtectionSlot");
        Integer portP = (Integer)list.getValue("ProtectionPort");
        slotP = (slotP != null ? slotP : new Integer(0));
        portP = (portP != null ? portP : new Integer(0));
        MOID portP_MOID = resolvePort(slotP, portP, snmpPrms, slotCfg, res);
        list.add("ProtectionMOID", portP_MOID);
      }
      
      // B2MOID is added only when both B2 values are present; otherwise no B2MOID key is set.
      if (portB2 != null && slotB2 != null) {
        MOID portB2_MOID = resolvePort(slotB2, portB2, snmpPrms, slotCfg, res);
        list.add("B2MOID", portB2_MOID);
      }
      
      return list;
    }
  }
  
  // ---------------------------------------------------------------------------
  // Public method(s)
  // ---------------------------------------------------------------------------
  public AxxIterator readXcs(MBeanContext context, boolean readInv,
  Map prms, Map slotCfg, String filter) {
    
    ManagedResource mr = context.getResource();
    // The resource must be an SnmpResource; any other type fails the cast with ClassCastException.
    SnmpAdapter adapter = ((SnmpResource)mr).getAdapter();
    AxxIterator result = null;
    if (result == null) {
      result = new XcIterator(context, readInv, filter, prms, slotCfg, adapter);
    }
    return result;
  }
  
  /**
   * Returns null when no bulk-transfer bean is found, it is disabled or its table is not
   * initialised; otherwise returns the four chained queries with ports added.
   */
  public AxxIterator bulkReadXcs(MBeanContext context, Map configMap,
  Map slotCfg) {
    boolean BULKTRANSFER = false;
    // This MOID only carries the resource's RID for the bulk-transfer lookup.
    MOID dummy = new MOID("", "", context.getResource().getRID());
    BulkTransferMBean bulkBean = (BulkTransferMBean)IMLookup.
    getBulkTransfer(dummy);
    
    if (bulkBean != null && bulkBean.isEnabled()) {
      BULKTRANSFER = true;
      // The null check short-circuits, so the first call fetches without reading counters; the
      // second call finds bulkStamp null, records the counters and refetches; from the third call
      // on the table is refetched only when a counter changed.
      if (bulkXcTable == null || !validXcBulkStamp(context.getResource(),
      configMap)) {
        bulkXcTable = bulkBean.bulkXcData();
        // An uninitialised table is dropped so the next call fetches again.
        if (!bulkXcTable.tableInited()) {
          BULKTRANSFER = false;
          bulkXcTable = null;
        }
      }
    }

    if (BULKTRANSFER) {
      ChainedAxxIterator chain = new ChainedAxxIterator();
      // The four query results are read one after another in this order.
      chain.add(bulkXcTable.queryXC(new String[0], 1, -1));
      chain.add(bulkXcTable.queryXC(new String[0], 64, -1));
      chain.add(bulkXcTable.queryXC(new String[0], 1024, -1));
      chain.add(bulkXcTable.queryXC(new String[0], 2, -1));
      return new AxxIteratorWrapper(chain, new PortAppender(context, configMap, slotCfg));
    }
    return null;
  }

  /**
   * Reads eight slot counters through a placeholder MOID of class OLDXCF_CLASS; returns false on
   * the first call and whenever any counter differs from the stored stamp.
   */
  private boolean validXcBulkStamp(ManagedResource resource, Map configMap) {
    String atts[] = new String[]{
        "Slot1Counter","Slot2Counter","Slot3Counter","Slot4Counter",
        "Slot1StructCounter","Slot2StructCounter","Slot3StructCounter","Slot4StructCounter"
    };
    String oldFabClass = (String)configMap.get("OLDXCF_CLASS");
    MOID xcFabGhost = new MOID(oldFabClass, "dummy", resource.getRID());
    if (bulkStamp == null) {
      bulkStamp = new Long[8];
      bulkStamp[0] = (Long)resource.getAttribute(xcFabGhost, atts[0]);
      bulkStamp[1] = (Long)resource.getAttribute(xcFabGhost, atts[1]);
      bulkStamp[2] = (Long)resource.getAttribute(xcFabGhost, atts[2]);
      bulkStamp[3] = (Long)resource.getAttribute(xcFabGhost, atts[3]);
      bulkStamp[4] = (Long)resource.getAttribute(xcFabGhost, atts[4]);
      bulkStamp[5] = (Long)resource.getAttribute(xcFabGhost, atts[5]);
      bulkStamp[6] = (Long)resource.getAttribute(xcFabGhost, atts[6]);
      bulkStamp[7] = (Long)resource.getAttribute(xcFabGhost, atts[7]);
      return false;
    } else {
      boolean isValid = true;
      // The loop does not stop at the first change, so every changed counter is written back and
      // the stamp matches the device after one false result.
      for (int i = 0; i < atts.length; i++) {
        Long val = (Long)resource.getAttribute(xcFabGhost, atts[i]);
        if (val.longValue() !=  bulkStamp[i].longValue()) {
          bulkStamp[i] = val;
          isValid = false;
        }
      }
      return isValid;
    }
  }
  
  
  // ---------------------------------------------------------------------------
  // Protected helper method(s)
  // ---------------------------------------------------------------------------
  
  protected AttributeList createList(AttributeList list, List row, Map
  snmpPrms, Map slotCfg, String oidPrefix, String idx, ManagedResource res) {
    
    RID rid = res.getRID();
    // With a null list a new one is built, so callers passing null must use the return value.
    if (list == null) list = new AttributeList();
    
    Integer slotA = (Integer)row.get(IDX_SLOTA);
    Integer portA = (Integer)row.get(IDX_PORTA);
    CBKLM cbklmA = (CBKLM)row.get(IDX_CBKLMA);
    Integer slotB = (Integer)row.get(IDX_SLOTB);
    Integer portB = (Integer)row.get(IDX_PORTB);
    CBKLM cbklmB = (CBKLM)row.get(IDX_CBKLMB);
    String descr = (String)row.get(IDX_DESCR);
    Integer dir = (Integer)row.get(IDX_DIR);
    Integer term = (Integer)row.get(IDX_TERM);
    Integer membr = (Integer)row.get(IDX_MEMBR);
    Integer protTp = (Integer)row.get(IDX_PROT);
    Integer slotP = (Integer)row.get(IDX_SLOTP);
    Integer portP = (Integer)row.get(IDX_PORTP);
    CBKLM cbklmP = (CBKLM)row.get(IDX_CBKLMP);
    
    SPCBKLM spcbklmA = new SPCBKLM(slotA, portA, cbklmA);
    SPCBKLM spcbklmB = new SPCBKLM(slotB, portB, cbklmB);
    SPCBKLM spcbklmP = new SPCBKLM(slotP, portP, cbklmP);
    
    // Direction, termination and protection type are unboxed, so a null in any of these columns
    // throws NullPointerException.
    AxxEnum dirEnum = new AxxEnum(dir.intValue(), "Direction");
    AxxEnum termEnum = new AxxEnum(term.intValue(), "Termination");
    AxxEnum pTpEnum = new AxxEnum(protTp.intValue(), "ProtectedTp");
    
    MOID xcMoid = null;
    String xcInfo = null;
    boolean switchAB = false;
    // Point to Point XC
    if (membr.intValue() == MEMBR_PP) {
      // With prefix "P." and index "1.2" this gives "P.PpEntry:1.2".
      String xcOid = oidPrefix+"PpEntry:"+idx;
      // slotCfg maps a slot number to its module id; if slot A holds a WAN module (say id 10) the
      // record is upstream, else a WAN module in slot B makes it downstream with A and B swapped.
      if (isWan((Integer)slotCfg.get(slotA))) {
        xcMoid = new MOID(wanUpClname, xcOid, rid);
        xcInfo = "VCAT Upstream";
      } else if (isWan((Integer)slotCfg.get(slotB))) {
        xcMoid = new MOID(wanDownClname, xcOid, rid);
        xcInfo = "VCAT Downstream";
        switchAB = true;
      } else {
        xcMoid = new MOID(ppXcClname, xcOid, rid);
        xcInfo = "Point to Point";
      }
    } else if (membr.intValue() == MEMBR_WAN &&
    dir.intValue() == 2) {
      // WAN membership is recognised only with direction 2; any other membership leaves Id and
      // XcInfo null while the other attributes are still set.
      String xcOid = oidPrefix+"WanTableEntry:"+idx;
      xcMoid = new MOID(wanBidirClname, xcOid, rid);
      xcInfo = "WAN Bidir";
    }
    // Port MOIDs are resolved before the swap and exchanged when added below.
    MOID portA_MOID = resolvePort(slotA, portA, snmpPrms, slotCfg, res);
    MOID portB_MOID = resolvePort(slotB, portB, snmpPrms, slotCfg, res);
    MOID portC_MOID = resolvePort(slotP, portP, snmpPrms, slotCfg, res);
    
    list.add("Id", xcMoid);
    list.add("XcInfo", xcInfo);
    
    list.add("A", (switchAB ? spcbklmB : spcbklmA));
    list.add("B", (switchAB ? spcbklmA : spcbklmB));
    list.add("Direction", dirEnum);
    // A downstream record always gets termination 2, whatever the row holds.
    list.add("Termination", (switchAB ?
      new AxxEnum(2, "Termination") : termEnum));
    list.add("Protection", spcbklmP);
    // When swapped, protected TP 3 becomes 2; other values are kept.
    if (switchAB && pTpEnum.value() == 3) {
      list.add("ProtectedTp", new AxxEnum(2, "ProtectedTp"));
    } else {
      list.add("ProtectedTp", pTpEnum);
    }
    list.add("Description", descr);
    
    list.add("AMOID", (switchAB ? portB_MOID : portA_MOID));
    list.add("BMOID", (switchAB ? portA_MOID : portB_MOID));
    // Protection data is never swapped.
    list.add("ProtectionMOID", portC_MOID);
    return list;
  }
  
  /**
   * Builds instance strings as prefix, slot, dot and port, so SDH slot 3 port 5 gives "sdh:3.5";
   * slot 0 gives MOID.NULL at once.
   */
  private MOID resolvePort(Integer slotNr, Integer portNr,
  Map snmpPrms, Map slotCfg, ManagedResource res) {
    
    if (slotNr.intValue() == 0) return MOID.NULL;
    
    // Get slot type if set in f5k
    String newSlot = (String)snmpPrms.get("SLOT_CLASS");
    // snmpPrms values win over the loader fields for this call only.
    if (newSlot == null) newSlot = slotClass;
    String newLanx = (String)snmpPrms.get("LANX_CLASS");
    if (newLanx == null) newLanx = lanxPortClass;
    String newWanx = (String)snmpPrms.get("WANX_CLASS");
    if (newWanx == null) newWanx = wanxPortClass;
    
    RID rid = res.getRID();
    MOID rc = null;
    // A slot with no slotCfg entry gives a null moduleId, and the switch then throws
    // NullPointerException when unboxing it.
    Integer moduleId = (Integer)slotCfg.get(slotNr);
    switch(moduleId.intValue()) {
      case 2 : // sl4
      case 21 : //sl24
      case 4: // sl1
      case 24 : //ef3
      case 5 : // sl4ce
      case 6 : // sl1ce
      case 23: // sl24ce
      case 31: // oms33
      case 32: // oms33 (a)
      case 33: // oms11
      case 34: // oms11 (a)
        rc = new MOID(sdhPortClass, "sdh:"+slotNr+"."+portNr, rid);
        break;
      // Port 8 gives "sdh:<slot>.8", port 9 gives "wan:<slot>.9".
      case 3 :
        // Ports up to 8 are SDH, the rest are WAN ports
        if (portNr.intValue() <= 8) {
          rc = new MOID(sdhPortClass, "sdh:"+slotNr+"."+portNr, rid);
        } else {
          rc = new MOID(wanPortClass, "wan:"+slotNr+"."+portNr, rid);
        }
        break;
      case 10: // vc8
      case 16:
        rc = new MOID(wanPortClass, "wan:"+slotNr+"."+portNr, rid);
        break;
      case 28 : // em1a
      case 25 : // s34
      case 18 : // s1
      case 15 : //ad4a
      case 14 : //ad4ce
      case 11 : //ad4
      case 12 : //ad17
        rc = new MOID(pdhPortClass, "pdh:"+slotNr+"."+portNr, rid);
        break;
      case 17 : // sl3i521a
        // Ports 1 and 2 are SDH, higher ports PDH.
        if (portNr.intValue() <= 2) {
          rc = new MOID(sdhPortClass, "sdh:"+slotNr+"."+portNr, rid);
        } else {
          rc = new MOID(pdhPortClass, "pdh:"+slotNr+"."+portNr, rid);
        }
        break;
      case 19 : // ag8
      case 29 : // ag4
        // Port 4 always maps to LANX 2; every other port maps to LANX 1 or WANX 3 depending on the
        // slot's mapper config.
        if (portNr.intValue() == 4) {
          rc = new MOID(newLanx, "lanx:"+slotNr+".2", rid);
        } else {
          MOID slotMoid = new MOID(newSlot, "slot:"+slotNr, rid);
          // The "MAPPERCFG" key is shared with module 20 in the same map; here it holds 0 or 1.
          Integer numWans = (Integer)slotCfg.get("MAPPERCFG"+slotNr);
          if (numWans == null) {
            numWans = new Integer(0);
            Integer WANX = (Integer)res.getAttribute(slotMoid, "SMAP_WANX");
            if (WANX != null && WANX.intValue() == 1) {
              Integer LANX1_MODE = (Integer)res.getAttribute(slotMoid,
              "GE_LANX_1L");
              // One WAN only when SMAP_WANX is 1 and GE_LANX_1L is 2; any null or other value
              // gives 0.
              numWans = (LANX1_MODE != null && LANX1_MODE.intValue() == 2 ?
                new Integer(1) : new Integer(0));
            }
            // Cached in the caller's slotCfg so later ports on this slot skip the attribute reads.
            slotCfg.put("MAPPERCFG"+slotNr, numWans);
          }
          if (numWans.intValue() == 0) {
            rc = new MOID(newLanx, "lanx:"+slotNr+".1", rid);
          } else {
            rc = new MOID(newWanx, "wanx:"+slotNr+".3", rid);
          }
        }
        break;
      case 20 : // ag16c
        // Ports 1 to 16 keep their number as WANX; 17 and 18 become LANX 1 and 2.
        if (portNr.intValue() < 17) {
          rc = new MOID(newWanx, "wanx:"+slotNr+"."+portNr, rid);
        } else if (portNr.intValue() == 17 || portNr.intValue() == 18) {
          int newPortNr = portNr.intValue()-16;
          rc = new MOID(newLanx, "lanx:"+slotNr+"."+newPortNr,
          rid);
        } else {
          Integer numWans = (Integer)slotCfg.get("MAPPERCFG"+slotNr);
          if (numWans == null) {
            MOID slotMoid = new MOID(newSlot, "slot:"+slotNr, rid);
            Integer LANX = (Integer)res.getAttribute(slotMoid, "SMAP_LANX");
            // 14 when SMAP_LANX is 2, otherwise 8; port 19 then gives "wanx:<slot>.19" with 14 and
            // "lanx:<slot>.3" with 8.
            numWans = (LANX != null && LANX.intValue() == 2 ?
              new Integer(14) : new Integer(8) );
            slotCfg.put("MAPPERCFG"+slotNr, numWans);
          }
          boolean isWan = (numWans.intValue() == 14);
          if (!isWan) {
            // Lowest LANX starts at 19.
            int newPortNr = portNr.intValue()-16;
            rc = new MOID(newLanx, "lanx:"+slotNr+"."+newPortNr,
            rid);
          } else {
            rc = new MOID(newWanx, "wanx:"+slotNr+"."+portNr, rid);
          }
        }
        break;
      case 26 : // ef8i
      case 27 : // ef8a
        // Port 5 gives LANX 1; the LANX's Layer is read once and cached in slotCfg under
        // "LANX:<slot>.<lanxPort>".
        int lanxPort = portNr.intValue() - 4;
        Integer lanxLayer = (Integer)slotCfg.get("LANX:"+slotNr+"."+lanxPort);
        if (lanxLayer == null) {
          MOID lanx = new MOID(newLanx, "lanx:"+slotNr+"."+lanxPort, res.getRID());
          lanxLayer = (Integer)res.getAttribute(lanx, "Layer");
          slotCfg.put("LANX:"+slotNr+"."+lanxPort, lanxLayer);
        }
        // Layer 1 maps to the LANX; any other layer maps to a WANX that keeps the unshifted port
        // number.
        if (lanxLayer.intValue() == 1) {
          rc = new MOID(newLanx, "lanx:"+slotNr+"."+(lanxPort), rid);
        } else {
          rc = new MOID(newWanx, "wanx:"+slotNr+"."+portNr, rid);
        }
        break;
      case 7: // ev4
      case 8: // ev16
      case 9: // ev8i
      case 22:
        // No crossconnect information
        log.warn("resolvePort: should not be here...("+moduleId+")");
        break;
      default : // Slots without CM or unsupported
        log.warn("resolvePort: should not be here either...("+moduleId+")");
        rc = MOID.NULL;
    }
    
    return rc;
  }
  
  /**
   * Used only by createList to choose upstream or downstream; module 3 is not in this set even
   * though its high ports resolve to WAN ports, and a null id is logged and treated as not WAN.
   */
  private boolean isWan(Integer moduleId) {
    if (moduleId != null) {
      switch(moduleId.intValue()) {
        case 7 : // ev4
        case 8 : // ev16
        case 9 : // ev8i
        case 10 : // vc8
        case 16 :
        case 19 : // ag8
        case 20 : // ag16c
        case 22 :
        case 26 : // ef8i
        case 27 : // ef8a
        case 29: // ag4
          return true;
        default :
          return false;
      }
    } else {
      log.error("isWan failed. ModuleID was null!");
      return false;
    }
  }
  
}
