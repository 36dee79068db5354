/*
 * Configures the inherited alarm status loader for AXXEDGE_3_0 with one alarm list table. The
 * protected getters hand the base class the equipment class name, object name, table name, trap
 * variable names and column order. getCurrentAlarms builds a CurrentTrapIterator that reads the
 * table through the inherited adapter, using the inherited rid. It creates the inherited
 * trapMapper on first use.
 */
package no.dravivio.im.AXXEDGE.trap;

import no.dravivio.common.AxxIterator;
import no.dravivio.il.snmp.AlarmStatusLoader;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.mgt.OID;

public class AxxEdge_3_0_AlarmLoader extends AlarmStatusLoader {

  private String AXXEDGE_CLASS ="no.dravivio.im.AXXEDGE.AXXEDGE648";
  private String AXXEDGE_OBJECT="eqroot";
  private String TRAP_ENTERPRISE="1.3.6.1.4.1.7546.1.4.1.2.11.1";
  private String TABLE_OID = "axxEdgeAlarmListTable";
  /**
   * Paired by position with COLUMN_ORDER. Both hold 15 entries, with sysName at index 9 in each,
   * so the two arrays must be edited together.
   */
  private String[] TRAP_OIDS = {"axxEdgeTrapAlarmTrapNumber",
                                "axxEdgeTrapAlarmMoClass",
                                "axxEdgeTrapAlarmSlotNumber",
                                "axxEdgeTrapAlarmPortNumber",
                                "axxEdgeTrapAlarmCBKLM",
                                "axxEdgeTrapAlarmAlarmId",
                                "axxEdgeTrapAlarmSeverity",
                                "axxEdgeTrapAlarmDescription",
                                "axxEdgeTrapAlarmTimeStamp",
                                "sysName",
                                "axxEdgeTrapAlarmAffectedMoClass",
                                "axxEdgeTrapAlarmAffectedSlotNumber",
                                "axxEdgeTrapAlarmAffectedPortNumber",
                                "axxEdgeTrapAlarmLayerRate",
                                "axxEdgeTrapAlarmAdditionalText"};
  private String[] COLUMN_ORDER = {"axxEdgeAlarmListTrapNumber",
                                   "axxEdgeAlarmListMoClass",
                                   "axxEdgeAlarmListSlotNumber",
                                   "axxEdgeAlarmListPortNumber",
                                   "axxEdgeAlarmListCBKLM",
                                   "axxEdgeAlarmListAlarmId",
                                   "axxEdgeAlarmListSeverity",
                                   "axxEdgeAlarmListDescription",
                                   "axxEdgeAlarmListTimeStamp",
                                   "sysName",
                                   "axxEdgeAlarmListAffectedMoClass",
                                   "axxEdgeAlarmListAffectedSlotNumber",
                                   "axxEdgeAlarmListAffectedPortNumber",
                                   "axxEdgeAlarmListLayerRate",
                                   "axxEdgeAlarmListAdditionalText"};

  protected String getEqOID() {
    return AXXEDGE_OBJECT;
  }

  public String getEqClassname() {
    return AXXEDGE_CLASS;
  }

  protected String getAlarmTableOID() {
    return TABLE_OID;
  }

  protected String[] getTrapOIDs() {
    return TRAP_OIDS;
  }

  protected String[] getColumnOrder() {
    return COLUMN_ORDER;
  }

  public String getEqId() {
    return "AXXEDGE_3_0";
  }

  public AxxIterator getCurrentAlarms() {
    if (adapter != null) {
      // The mapper is created lazily on the first call with a live adapter and then reused on
      // later calls.
      if(trapMapper==null) {
        trapMapper = getTrapMapper();
      }
      SnmpTable currentAlarms;
      AxxIterator iter;
      currentAlarms = new SnmpTable();
      // Columns are added in COLUMN_ORDER sequence, the same array passed to the iterator below.
      String[] cols = COLUMN_ORDER;
      for (int j = 0; j < cols.length; j++) {
        currentAlarms.addColumn(cols[j]);
      }
      iter = new CurrentTrapIterator(
        this,
        adapter,
        TABLE_OID,
        COLUMN_ORDER,
        TRAP_OIDS,
        TRAP_ENTERPRISE,
        currentAlarms,
        rid);
      return iter;
    }
    // Without an adapter, the iterator is built from this loader alone, with no table, adapter or
    // rid.
    cat.error("adapter is null, returning empty AlarmNotification array");
    return new CurrentTrapIterator(this);
  }

  /**
   * The equipment type argument is ignored; the result is the same as getCurrentAlarms().
   */
  public AxxIterator getCurrentAlarms(OID eqtypeIn) {
    return getCurrentAlarms();
  }
}
