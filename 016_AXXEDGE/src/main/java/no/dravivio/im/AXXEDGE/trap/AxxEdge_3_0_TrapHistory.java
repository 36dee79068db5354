/*
 * Describes the single alarm log table used for AXXEDGE_3_0 trap history. The getters return fixed
 * table, alarm-type, column and trap-variable names to the inherited BaseTrapHistory. Both the
 * column list and the trap-variable list hold 15 names. The column list carries the alarm-type
 * column at position 9, where the trap list carries sysName.
 */
package no.dravivio.im.AXXEDGE.trap;

import no.dravivio.il.snmp.BaseTrapHistory;

public class AxxEdge_3_0_TrapHistory extends BaseTrapHistory {
  private final String tableOIDName = "axxEdgeAlarmLogTable";
  private final String alarmTypeOid = "axxEdgeAlarmLogAlarmType";
  /**
   * Column names in the order they are read from the log table.
   */
  private final String[] columnOrder = {
    "axxEdgeAlarmLogTrapNumber",
    "axxEdgeAlarmLogMoClass",
    "axxEdgeAlarmLogSlotNumber",
    "axxEdgeAlarmLogPortNumber",
    "axxEdgeAlarmLogCBKLM",
    "axxEdgeAlarmLogAlarmId",
    "axxEdgeAlarmLogSeverity",
    "axxEdgeAlarmLogDescription",
    "axxEdgeAlarmLogTimeStamp",
    "axxEdgeAlarmLogAlarmType",
    "axxEdgeAlarmLogAffectedMoClass",
    "axxEdgeAlarmLogAffectedSlotNumber",
    "axxEdgeAlarmLogAffectedPortNumber",
    "axxEdgeAlarmLogLayerRate",
    "axxEdgeAlarmLogAdditionalText"
  };

  /**
   * Trap variable names used when rebuilding traps from table rows; same count as columnOrder.
   */
  private final String[] trapOids = {
    "axxEdgeTrapAlarmTrapNumber",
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
    "axxEdgeTrapAlarmAdditionalText"
    };
  private final String eqId = "AXXEDGE_3_0";

  public String getEqId() {
    return eqId;
  }

  public String getAlarmTypeOID() {
    return alarmTypeOid;
  }

  public String getTableOIDName() {
    return tableOIDName;
  }

  public String[] getColumnOrder() {
    return columnOrder;
  }

  public String[] getTrapOids() {
    return trapOids;
  }
}
