/*
 * Holds the table, column and trap variable names that the base trap history uses to read the
 * connect node's alarm log; each getter returns a fixed field.
 */
package no.dravivio.im.AXXCONNECT.trap;

import no.dravivio.il.snmp.BaseTrapHistory;

public class AxxConnectTrapHistory extends BaseTrapHistory {
    private final String tableOIDName = "axxConnectAlarmLogTable";
    private final String alarmTypeOid = "axxConnectAlarmLogAlarmType";

    /**
     * Ten columns: the first nine line up with trapOids, and the last one, the alarm type, is also
     * returned on its own by getAlarmTypeOID.
     */
    private final String[] columnOrder = { 
            "axxConnectAlarmLogTrapNumber",
            "axxConnectAlarmLogMoClass",
            "axxConnectAlarmLogSlotNumber",
            "axxConnectAlarmLogPortNumber",
            "axxConnectAlarmLogCBKLM",
            "axxConnectAlarmLogAlarmId",
            "axxConnectAlarmLogSeverity",
            "axxConnectAlarmLogDescription",
            "axxConnectAlarmLogTimeStamp",
            "axxConnectAlarmLogAlarmType"};

    private final String[] trapOids = {
            "axxConnectTrapAlarmTrapNumber",
            "axxConnectTrapAlarmMoClass",
            "axxConnectTrapAlarmSlotNumber",
            "axxConnectTrapAlarmPortNumber",
            "axxConnectTrapAlarmCBKLM",
            "axxConnectTrapAlarmAlarmId",
            "axxConnectTrapAlarmSeverity",
            "axxConnectTrapAlarmDescription",
            "axxConnectTrapAlarmTimeStamp",
        };

    private final String eqId = "AXXCONNECT";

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
