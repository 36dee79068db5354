/*
 * Builds the list of potential termination points for one network element by reading its SNMP
 * structure tables (AUG4, AUG1, TUG3) and expanding each row whose structure value equals
 * UNSTRUCTURED into one AttributeList per point. getPotentialTpIterator first reads the MSP
 * protection table into "slot.port" keys to exclude, then picks which tables to query by layer (1
 * TU12, 2 TU3, 3 AU4, 4 AU4-4c). It queries the AUG4 table only when the "axxedge_2_0" feature is
 * enabled. Each table method hands a surviving row to one expander for the requested layer, and
 * the per-table results are chained into one iterator. The expanders read single digits of the
 * row's CBKLM string and treat 0 as "every index in range".
 */
package no.dravivio.im.AXXEDGE.xc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.EmptyIterator;
import no.dravivio.common.Logger;
import no.dravivio.common.config.ContId;
import no.dravivio.common.feature.Feature;
import no.dravivio.common.feature.FeatureList;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.il.snmp.SnmpTableIterator;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.SPFilter;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

public class PotentialTpLoader
  implements no.dravivio.im.common.xc.XcConstants
{
  protected final static Logger log = Logger.getLogger("im.AXXEDGE.xc.PotentialTpLoader");

  //table names
  protected String AUG4_TABLE = "axxEdgeSdhLayerAug4Entry";
  /**
   * MIB entry names passed to loadTable; these fields are protected and not final, so a subclass
   * can assign other names.
   */
  protected String AUG1_TABLE = "axxEdgeSdhLayerAugEntry";
  protected String TUG3_TABLE = "axxEdgeSdhLayerTug3Entry";
  protected String MSP_TABLE = "axxEdgeSdhProtMspEntry";

  //columns
  protected String[] AUG4_COLS =
                      new String[] { "axxEdgeSdhLayerAug4SlotNumber",
                                     "axxEdgeSdhLayerAug4PortNumber",
                                     "axxEdgeSdhLayerAug4CBKLM",
                                     "axxEdgeSdhLayerAug4Structure"
                      };
  /**
   * Each *_COLS array keeps the order slot, port, CBKLM, structure, because the table methods read
   * the cells by index 0 to 3 and not by name.
   */
  protected String[] AUG1_COLS =
                      new String[] { "axxEdgeSdhLayerAugSlotNumber",
                                     "axxEdgeSdhLayerAugPortNumber",
                                     "axxEdgeSdhLayerAugCBKLM",
                                     "axxEdgeSdhLayerAugStructure"
                      };

  protected String[] TUG3_COLS =
                      new String[] { "axxEdgeSdhLayerTug3SlotNumber",
                                     "axxEdgeSdhLayerTug3PortNumber",
                                     "axxEdgeSdhLayerTug3CBKLM",
                                     "axxEdgeSdhLayerTug3Structure"
                      };
  /**
   * Read as index 0 for the slot and index 1 for the port in resolveExcludedPorts.
   */
  protected String[] MSP_COLS  =
                      new String[] { "axxEdgeSdhProtMspProtectionSlotNumber",
                                     "axxEdgeSdhProtMspProtectionPortNumber"
                      };

  /**
   * Structure value that marks a row for expansion; rows with any other value add no points.
   */
  private int UNSTRUCTURED = 1;

  /*------------------------------------------------------------[ Constructor ]----*/


  public PotentialTpLoader()
  {
  }


  /*------------------------------------------------------------[ API methods ]----*/


  public AxxIterator getPotentialTpIterator(int layer, SPFilter spFilter, MBeanContext context)
  {
    // The cast requires the context's resource to be an SnmpResource, otherwise it throws
    // ClassCastException.
    SnmpAdapter adapter = ((SnmpResource)context.getResource()).getAdapter();
    RID rid = context.getResource().getRID();


    // Decides once per call whether the AUG4 table is queried for layers 1 to 4.
    boolean checkAUG4 = supportsAug4Structuring(context.getResource().getFeatures(false));

    // Null means no filter, so loadTable reads the whole table with getTable.
    String spFilterStr = null;

    if (spFilter != null) {
      try {
        // Slashes become dots, so a filter string "3/1" is passed on as "3.1".
        spFilterStr = spFilter.toString().replaceAll("/", ".");
      } catch (Exception ex) {
        log.warn("Unable to resolve the provided filter." +
                 " FILTER=" + spFilter, ex);
      }
    }

    // Read once per call and shared by every table method; this read never uses the filter, so
    // protected ports are excluded even when the filter names them.
    List excludedPorts = resolveExcludedPorts(adapter);

    // Sub-iterators are added in the order AUG4, AUG1, TUG3, so points appear in that table order.
    ChainedAxxIterator rc = new ChainedAxxIterator();

    // Layers 1 and 2 use all three tables, layer 3 uses AUG4 and AUG1, and layer 4 uses only AUG4,
    // so with the feature disabled layer 4 adds nothing to the chain.
    switch (layer) {
      case 1: //TU12
      case 2: //TU3
        if (checkAUG4) {
          rc.add(getPotentialTpsFromAUG4(layer, spFilterStr, excludedPorts, adapter, rid));
        }
        rc.add(getPotentialTpsFromAUG1(layer, spFilterStr, excludedPorts, adapter, rid));
        rc.add(getPotentialTpsFromTUG3(layer, spFilterStr, excludedPorts, adapter, rid));

        break;
      case 3: //AU4
        if (checkAUG4) {
          rc.add(getPotentialTpsFromAUG4(layer, spFilterStr, excludedPorts, adapter, rid));
        }
        rc.add(getPotentialTpsFromAUG1(layer, spFilterStr, excludedPorts, adapter, rid));
        break;
      case 4: //AU4-4c
        if (checkAUG4) {
          rc.add(getPotentialTpsFromAUG4(layer, spFilterStr, excludedPorts, adapter, rid));
        }
        break;
      default:
        log.warn("Unknown layer value (" + layer + "). Returning empty iterator.");
        // An unknown layer still returns a non-null iterator, with no elements.
        rc.add(new EmptyIterator());
    }

    return rc;
  }

  /**
   * Builds keys in the same "slot.port" form as spKey in the table methods, so slot 3 port 1 gives
   * "3.1" and contains() matches.
   */
  private List resolveExcludedPorts(SnmpAdapter adapter)
  {
    List rc = new ArrayList();

    //find all msp ports
    SnmpTable mspTable = loadTable(MSP_TABLE, MSP_COLS, null, adapter);
    for (int i = 0; i < mspTable.getRowCount(); i++) {
      Integer slot_value = (Integer)mspTable.getValueAt(i, 0);
      Integer port_value = (Integer)mspTable.getValueAt(i, 1);
      // String concatenation of the Integer cells; a null cell would give a key such as "null.1".
      rc.add(slot_value + "." + port_value);
    }
    return rc;
  }


  /*--------------------------------------------------------[ Private methods ]----*/


  protected boolean supportsAug4Structuring(FeatureList features)
  {
    // A missing feature counts as not supported, the same as a disabled one.
    Feature f = features.getFeature("axxedge_2_0");
    if (f != null) {
      return f.isEnabled();
    }
    return false;
  }


  /**
   * Serves only layers 1 and 2; any other layer matches no case and adds nothing for a row.
   */
  private AxxIterator getPotentialTpsFromTUG3(int layer, String spFilter,
                                              List exclPorts, SnmpAdapter adapter, RID rid)
  {
    ArrayList holder = new ArrayList();

    SnmpTable tug3Table = loadTable(TUG3_TABLE, TUG3_COLS, spFilter, adapter);

    for (int i = 0; i < tug3Table.getRowCount(); i++) {
      // Column 3 is the structure column; a null cell would throw NullPointerException on
      // intValue().
      Integer value = (Integer)tug3Table.getValueAt(i, 3);
      if (value.intValue() == UNSTRUCTURED) {
        Integer slot = (Integer)tug3Table.getValueAt(i, 0);
        Integer port = (Integer)tug3Table.getValueAt(i, 1);
        CBKLM cbklm = (CBKLM)tug3Table.getValueAt(i, 2);

        // Must match the key format built in resolveExcludedPorts for the exclusion to work.
        String spKey = slot + "." + port;

        if (!exclPorts.contains(spKey)) {//exclude MSP ports

          switch (layer) {
            case 1: //TU12
              holder.addAll(getPotentialTU12s(slot, port, cbklm, rid));
              break;
            case 2: //TU3
              holder.addAll(getPotentialTU3s(slot, port, cbklm, rid));
              break;
          }
        }
      }
    }

    return new AxxIteratorWrapper(holder.iterator());
  }

  /**
   * Serves layers 1 to 3; layer 4 falls to the default case.
   */
  private AxxIterator getPotentialTpsFromAUG1(int layer, String spFilter,
                                              List exclPorts, SnmpAdapter adapter, RID rid)
  {
    ArrayList holder = new ArrayList();

    SnmpTable aug1Table = loadTable(AUG1_TABLE, AUG1_COLS, spFilter, adapter);

    for (int i = 0; i < aug1Table.getRowCount(); i++) {
      Integer value = (Integer)aug1Table.getValueAt(i, 3);
      if (value.intValue() == UNSTRUCTURED) {
        Integer slot = (Integer)aug1Table.getValueAt(i, 0);
        Integer port = (Integer)aug1Table.getValueAt(i, 1);
        CBKLM cbklm = (CBKLM)aug1Table.getValueAt(i, 2);

        String spKey = slot + "." + port;
        if (!exclPorts.contains(spKey)) {//exclude MSP ports

          switch (layer) {
            case 1: //TU12
              holder.addAll(getPotentialTU12s(slot, port, cbklm, rid));
              break;
            case 2: //TU3
              holder.addAll(getPotentialTU3s(slot, port, cbklm, rid));
              break;
            case 3: //AU4
              holder.addAll(getPotentialAU4s(slot, port, cbklm, rid));
              break;
            default:
              //do nothing
          }
        }
      }
    }

    return new AxxIteratorWrapper(holder.iterator());
  }

  /**
   * Serves layers 1 to 4; the local aug1Table holds rows of AUG4_TABLE.
   */
  private AxxIterator getPotentialTpsFromAUG4(int layer, String spFilter,
                                              List exclPorts, SnmpAdapter adapter, RID rid)
  {
    ArrayList holder = new ArrayList();

    SnmpTable aug1Table = loadTable(AUG4_TABLE, AUG4_COLS, spFilter, adapter);

    for (int i = 0; i < aug1Table.getRowCount(); i++) {
      Integer value = (Integer)aug1Table.getValueAt(i, 3);
      if (value.intValue() == UNSTRUCTURED) {
        Integer slot = (Integer)aug1Table.getValueAt(i, 0);
        Integer port = (Integer)aug1Table.getValueAt(i, 1);
        CBKLM cbklm = (CBKLM)aug1Table.getValueAt(i, 2);

        String spKey = slot + "." + port;
        if (!exclPorts.contains(spKey)) {//exclude MSP ports

          switch (layer) {
            case 1: //TU12
              holder.addAll(getPotentialTU12s(slot, port, cbklm, rid));
              break;
            case 2: //TU3
              holder.addAll(getPotentialTU3s(slot, port, cbklm, rid));
              break;
            case 3: //AU4
              holder.addAll(getPotentialAU4s(slot, port, cbklm, rid));
              break;
            case 4: //AU4-4c
              holder.addAll(getPotentialAU4_4cs(slot, port, cbklm, rid));
              break;
            default:
              //do nothing
          }
        }//msp exc
      }//Unstructured
    }//for

    return new AxxIteratorWrapper(holder.iterator());
  }

  //-------------------------------------------------------------------------------


  private SnmpTable loadTable(String table, String[] columns,
                      String spFilter, SnmpAdapter adapter)
  {
    // With a filter, rows come from a filtered table iterator and are copied into one table;
    // without one, the whole table is read in one call.
    if (spFilter != null) {
      SnmpTableIterator iter = adapter.getSnmpTableIterator(table, columns, spFilter, null);
      SnmpTable rc = new SnmpTable(columns);

      int rowCnt = 0;
      while (iter.hasNext()) {
        // Takes up to five rows per call; each element is a one-row SnmpTable, and rowCnt keeps
        // the copied rows contiguous from row 0 across chunks.
        Object[] next_n = iter.next_n(5);//magic 5 = chunks
        for (int i = 0; i < next_n.length; i++) {
          SnmpTable next_row_table = (SnmpTable)next_n[i];
          List rowData = next_row_table.getRow(0);
          for (int j = 0; j < columns.length; j++) {
            // Copies cells by column name in the order of the columns array, relying on getRow
            // returning them in that order.
            rc.setValueAt(rowCnt, columns[j], rowData.get(j));
          }
          rowCnt++;
        }
      }
      return rc;
    }
    return adapter.getTable(table, columns, 0, null);
  }


  /**
   * Uses only the C digit: 0 yields four points, "1.0.0.0.0" to "4.0.0.0.0", while any other digit
   * yields just that one.
   */
  private Collection getPotentialAU4_4cs(Integer slot, Integer port, CBKLM cbklm, RID rid)
  {
    String cn = "no.dravivio.im.AXXEDGE.sdh.AU44c";
    String oid = "au4c:";

    ArrayList holder = new ArrayList();

    // Parsing by fixed offsets 0, 2 and 4 assumes single-digit fields separated by dots; a
    // two-digit field would be read wrongly or fail in parseInt.
    int cInt = Integer.parseInt(cbklm.toString().substring(0,1));

    int cStart = 1;
    int cEnd = 1;

    cStart = (cInt == 0) ? 1 : cInt;
    cEnd = (cInt == 0) ? 4 : cInt;

    for (int c = cStart; c <= cEnd; c++) {
        ContId contId = new ContId(rid.getId());
        CBKLM tpCbklm = new CBKLM(c + ".0.0.0.0");
        // For slot 3, port 1 and C 2 the id becomes "au4c:3.1.2.0.0.0.0"; the same MOID is stored
        // under both "AMOID" and "Id".
        MOID tpMoid = new MOID(cn, oid + slot + "." + port + "." + tpCbklm.toString(), rid);
        SPCBKLM spcbklm = new SPCBKLM(slot, port, tpCbklm);
        AxxEnum availEnum = new AxxEnum(3, "TpAvailability", contId);
        // The LayerRate value differs per expander, 4 here, 3 for AU4, 2 for TU3 and 1 for TU12,
        // matching the layer numbers used by getPotentialTpIterator.
        AxxEnum layerEnum = new AxxEnum(4, "LayerRate", contId);
        Integer modeVal = new Integer(1);
        AttributeList list = new AttributeList();
        list.add("AMOID", tpMoid);
        list.add("Id", tpMoid);
        list.add("A", spcbklm);
        list.add("Availability", availEnum);
        list.add("Layer", layerEnum);
        list.add("MappingMode", modeVal);
        holder.add(list);
    }
    return holder;
  }

  /**
   * Uses the C and B digits, each 0 meaning 1 to 4. CBKLM "0.0.0.0.0" yields 16 points, and
   * "1.0.0.0.0" yields four, "1.1.0.0.0" to "1.4.0.0.0".
   */
  private Collection getPotentialAU4s(Integer slot, Integer port, CBKLM cbklm, RID rid)
  {
    String cn = "no.dravivio.im.AXXEDGE.sdh.AU4";
    String oid = "au4:";

    ArrayList holder = new ArrayList();

    int cInt = Integer.parseInt(cbklm.toString().substring(0,1));
    int bInt = Integer.parseInt(cbklm.toString().substring(2,3));

    int cStart = 1;
    int cEnd = 1;
    int bStart = 1;
    int bEnd = 1;

    cStart = (cInt == 0) ? 1 : cInt;
    cEnd = (cInt == 0) ? 4 : cInt;
    bStart = (bInt == 0) ? 1 : bInt;
    bEnd = (bInt == 0) ? 4 : bInt;

    for (int c = cStart; c <= cEnd; c++) {
      for (int b = bStart; b <= bEnd; b++) {
        ContId contId = new ContId(rid.getId());
        CBKLM tpCbklm = new CBKLM(c + "." + b + ".0.0.0");
        MOID tpMoid = new MOID(cn, oid + slot + "." + port + "." + tpCbklm.toString(), rid);
        SPCBKLM spcbklm = new SPCBKLM(slot, port, tpCbklm);
        AxxEnum availEnum = new AxxEnum(3, "TpAvailability", contId);
        AxxEnum layerEnum = new AxxEnum(3, "LayerRate", contId);
        Integer modeVal = new Integer(1);
        AttributeList list = new AttributeList();
        list.add("AMOID", tpMoid);
        list.add("Id", tpMoid);
        list.add("A", spcbklm);
        list.add("Availability", availEnum);
        list.add("Layer", layerEnum);
        list.add("MappingMode", modeVal);
        holder.add(list);
      }
    }
    return holder;
  }


  /**
   * Uses the C, B and K digits; C and B range over 1 to 4 and K over 1 to 3 when 0, so "0.0.0.0.0"
   * yields 4 × 4 × 3 = 48 points.
   */
  private Collection getPotentialTU3s(Integer slot, Integer port, CBKLM cbklm, RID rid)
  {
    String cn = "no.dravivio.im.AXXEDGE.sdh.TU3";
    String oid = "tu3:";

    ArrayList holder = new ArrayList();

    int cInt = Integer.parseInt(cbklm.toString().substring(0,1));
    int bInt = Integer.parseInt(cbklm.toString().substring(2,3));
    int kInt = Integer.parseInt(cbklm.toString().substring(4,5));

    int cStart = 1;
    int cEnd = 1;
    int bStart = 1;
    int bEnd = 1;
    int kStart = 1;
    int kEnd = 1;

    cStart = (cInt == 0) ? 1 : cInt;
    cEnd = (cInt == 0) ? 4 : cInt;
    bStart = (bInt == 0) ? 1 : bInt;
    bEnd = (bInt == 0) ? 4 : bInt;
    kStart = (kInt == 0) ? 1 : kInt;
    // K stops at 3, unlike C and B, which stop at 4.
    kEnd = (kInt == 0) ? 3 : kInt;

    for (int c = cStart; c <= cEnd; c++) {
      for (int b = bStart; b <= bEnd; b++) {
        for (int k = kStart; k <= kEnd; k++) {
            ContId contId = new ContId(rid.getId());
            CBKLM tpCbklm = new CBKLM(c + "." + b + "." + k + ".0.0");
            MOID tpMoid = new MOID(cn, oid + slot + "." + port + "." + tpCbklm.toString(), rid);
            SPCBKLM spcbklm = new SPCBKLM(slot, port, tpCbklm);
            AxxEnum availEnum = new AxxEnum(3, "TpAvailability", contId);
            AxxEnum layerEnum = new AxxEnum(2, "LayerRate", contId);
            Integer modeVal = new Integer(1);
            AttributeList list = new AttributeList();
            list.add("AMOID", tpMoid);
            list.add("Id", tpMoid);
            list.add("A", spcbklm);
            list.add("Availability", availEnum);
            list.add("Layer", layerEnum);
            list.add("MappingMode", modeVal);
            holder.add(list);
        }
      }
    }
    return holder;
  }

  /**
   * Selects C, B and K as getPotentialTU3s does, then always walks L from 1 to 7 and M from 1 to
   * 3, so each C.B.K gives 21 points and "0.0.0.0.0" gives 48 × 21 = 1008.
   */
  private Collection getPotentialTU12s(Integer slot, Integer port, CBKLM cbklm, RID rid)
  {
    String cn = "no.dravivio.im.AXXEDGE.sdh.TU12";
    String oid = "tu12:";

    ArrayList holder = new ArrayList();

    int cInt = Integer.parseInt(cbklm.toString().substring(0,1));
    int bInt = Integer.parseInt(cbklm.toString().substring(2,3));
    int kInt = Integer.parseInt(cbklm.toString().substring(4,5));

    int cStart = 1;
    int cEnd = 1;
    int bStart = 1;
    int bEnd = 1;
    int kStart = 1;
    int kEnd = 1;

    cStart = (cInt == 0) ? 1 : cInt;
    cEnd = (cInt == 0) ? 4 : cInt;
    bStart = (bInt == 0) ? 1 : bInt;
    bEnd = (bInt == 0) ? 4 : bInt;
    kStart = (kInt == 0) ? 1 : kInt;
    kEnd = (kInt == 0) ? 3 : kInt;

    for (int c = cStart; c <= cEnd; c++) {
      for (int b = bStart; b <= bEnd; b++) {
        for (int k = kStart; k <= kEnd; k++) {
          // The L and M digits of the input CBKLM are never read, so a row that names one L or M
          // still gets all 21 combinations.
          for (int l = 1; l <= 7; l++) {
            for (int m = 1; m <= 3; m++) {
              ContId contId = new ContId(rid.getId());
              CBKLM tpCbklm = new CBKLM(c + "." + b + "." + k + "." + l + "." + m);
              MOID tpMoid = new MOID(cn, oid + slot + "." + port + "." + tpCbklm.toString(), rid);
              SPCBKLM spcbklm = new SPCBKLM(slot, port, tpCbklm);
              AxxEnum availEnum = new AxxEnum(3, "TpAvailability", contId);
              AxxEnum layerEnum = new AxxEnum(1, "LayerRate", contId);
              Integer modeVal = new Integer(1);
              AttributeList list = new AttributeList();
              list.add("AMOID", tpMoid);
              list.add("Id", tpMoid);
              list.add("A", spcbklm);
              list.add("Availability", availEnum);
              list.add("Layer", layerEnum);
              list.add("MappingMode", modeVal);
              holder.add(list);
            }
          }
        }
      }
    }
    return holder;
  }


}
