/*
 * Supplies fixed names for the AXXEDGE alarm log to BaseTrapHistory through getters. These are the
 * log table, its alarm type column, the log columns, the matching trap variables and the equipment
 * id.
 */
package no.dravivio.im.AXXEDGE.trap;

import no.dravivio.il.snmp.BaseTrapHistory;

public class AxxEdgeTrapHistory extends BaseTrapHistory {
    private final String tableOIDName = "axxEdgeAlarmLogTable";
    private final String alarmTypeOid = "axxEdgeAlarmLogAlarmType";
    /**
     * Ten log columns. The first nine pair by position with the nine trapOids entries, and the
     * last is the alarm type column, which alarmTypeOid also holds on its own.
     */
    private final String[] columnOrder = new String[] {"axxEdgeAlarmLogTrapNumber","axxEdgeAlarmLogMoClass",
            "axxEdgeAlarmLogSlotNumber","axxEdgeAlarmLogPortNumber","axxEdgeAlarmLogCBKLM","axxEdgeAlarmLogAlarmId",
            "axxEdgeAlarmLogSeverity","axxEdgeAlarmLogDescription","axxEdgeAlarmLogTimeStamp",
            "axxEdgeAlarmLogAlarmType"};
    private final String[] trapOids = new String[] {"axxEdgeTrapAlarmTrapNumber","axxEdgeTrapAlarmMoClass",
            "axxEdgeTrapAlarmSlotNumber","axxEdgeTrapAlarmPortNumber","axxEdgeTrapAlarmCBKLM","axxEdgeTrapAlarmAlarmId",
            "axxEdgeTrapAlarmSeverity","axxEdgeTrapAlarmDescription","axxEdgeTrapAlarmTimeStamp"};
    private final String eqId = "AXXEDGE";

    public String[] getTrapOids() {
        return trapOids;
    }

    public String getEqId() {
        return eqId;
    }

    public String getAlarmTypeOID() {
        return alarmTypeOid;
    }

    public String[] getColumnOrder() {
        return columnOrder;
    }

    public String getTableOIDName() {
        return tableOIDName;
    }
}
