/*
 * Reads the alarm log of an AXXEDGE unit and of axx10 equipment. Five parallel arrays hold, for
 * each equipment type, the log table, alarm type column, enterprise OID, log columns and trap
 * variables. The plain getters report only the first (unit) entry. get builds one TrapIterator per
 * table and returns them chained.
 */
package no.dravivio.im.AXXEDGE.trap;

import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.il.snmp.BaseTrapHistory;
import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.mgt.MOID;

public class AxxEdge_1_1_TrapHistory extends BaseTrapHistory  {
    private final String[] tableOIDName = new String[] {"axxEdgeAlarmLogTable","axx10AlarmStatAlarmLogTable"};
    private final String[] alarmTypeOid = new String[] {"axxEdgeAlarmLogAlarmType","axx10AlarmStatAlarmLogAlarmType"};
    private String[] enterpriseOid = new String[] {
            "1.3.6.1.4.1.7546.1.4.1.2.11.1","1.3.6.1.4.1.7546.1.6.1.9.1"};
    /**
     * Each column list ends with the alarm type column named in alarmTypeOid at the same index. It
     * has one entry more than the trapOids list it pairs with: 10 against 9, and 11 against 10.
     */
    private final String[][] columnOrder = new String[][] {
            {"axxEdgeAlarmLogTrapNumber","axxEdgeAlarmLogMoClass","axxEdgeAlarmLogSlotNumber","axxEdgeAlarmLogPortNumber","axxEdgeAlarmLogCBKLM","axxEdgeAlarmLogAlarmId","axxEdgeAlarmLogSeverity","axxEdgeAlarmLogDescription","axxEdgeAlarmLogTimeStamp","axxEdgeAlarmLogAlarmType"},
            {"axx10AlarmStatAlarmLogTrapNumber","axx10AlarmStatAlarmLogMoClass","axx10AlarmStatAlarmLogAxxEdgeSlotNumber",
                    "axx10AlarmStatAlarmLogAxxEdgePortNumber","axx10AlarmStatAlarmLogPortNumber","axx10AlarmStatAlarmLogCBKLM",
                    "axx10AlarmStatAlarmLogAlarmId","axx10AlarmStatAlarmLogSeverity","axx10AlarmStatAlarmLogDescription",
                    "axx10AlarmStatAlarmLogTimeStamp","axx10AlarmStatAlarmLogAlarmType"}
    };
    private final String[][] trapOids = new String[][] {
            {"axxEdgeTrapAlarmTrapNumber","axxEdgeTrapAlarmMoClass","axxEdgeTrapAlarmSlotNumber","axxEdgeTrapAlarmPortNumber","axxEdgeTrapAlarmCBKLM",
                    "axxEdgeTrapAlarmAlarmId","axxEdgeTrapAlarmSeverity","axxEdgeTrapAlarmDescription","axxEdgeTrapAlarmTimeStamp"},
            {"axx10TrapAlarmTrapNumber","axx10TrapAlarmMoClass","axx10TrapAlarmAxxEdgeSlotNumber","axx10TrapAlarmAxxEdgePortNumber",
            "axx10TrapAlarmPortNumber","axx10TrapAlarmCBKLM","axx10TrapAlarmAlarmId","axx10TrapAlarmSeverity","axx10TrapAlarmDescription",
                    "axx10TrapAlarmTimeStamp"}

    };
    private final String eqId = "AXXEDGE_1_1";

    public String getEqId() {
        return eqId;
    }

    public String getAlarmTypeOID() {
        return alarmTypeOid[0];
    }

    public String getTableOIDName() {
        return tableOIDName[0];
    }

    public String[] getColumnOrder() {
        return columnOrder[0];
    }

    public String[] getTrapOids() {
        return trapOids[0];
    }

    /**
     * Returns a ChainedAxxIterator rather than a single value. For each table index it adds a
     * TrapIterator over a new SnmpTable with that table's columns, passing the given adapter and
     * moid's resource id. The unit log is therefore added first and the axx10 log second.
     */
    public Object get(MOID moid, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter)  {

        // chain the alarm log tables of all supported equipment types

        ChainedAxxIterator chain = new ChainedAxxIterator();
         // The loop bound is tableOIDName.length, so every other array indexed here must have at
         // least as many entries.
         for (int i =0; i < tableOIDName.length; i++) {
             SnmpTable currentAlarms = new SnmpTable();
             String[] cols = columnOrder[i];
             for (int j = 0; j < cols.length; j++) {
                 currentAlarms.addColumn(cols[j]);
             }
                 chain.add(new TrapIterator(adapter, currentAlarms,alarmTypeOid[i],tableOIDName[i],enterpriseOid[i],columnOrder[i], trapOids[i], moid.getResourceId()));
         }
         return chain;
    }
}
