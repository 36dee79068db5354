/*
 * Loads current alarms for an AXXEDGE unit and for axx10 equipment by reading two alarm list
 * tables described by parallel arrays. Index 0 is the unit table and index 1 the axx10 table. The
 * single-value getters expose only index 0. getCurrentAlarms reads every table, while
 * getCurrentAlarms(OID) reads only the table whose type matches. Both need the adapter field set
 * and fill trapMapper on first use.
 */
package no.dravivio.im.AXXEDGE.trap;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.il.snmp.AlarmStatusLoader;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.mgt.OID;

public class AxxEdge_1_1_AlarmLoader extends AlarmStatusLoader {

    private String AXXEDGE_CLASS = "no.dravivio.im.AXXEDGE.AXXEDGE648";
    private String AXXEDGE_OBJECT = "eqroot";
    /**
     * TABLE_OID, ENTERPRISE_OID, EQTYPE, TRAP_OIDS and COLUMN_ORDER are indexed together. A new
     * equipment type needs an entry at the same index in each array, or the loops below mix tables
     * or read past an array end.
     */
    private String[] TABLE_OID = new String[]{"axxEdgeAlarmListTable","axx10AlarmStatAlarmListTable"};
    private String[] ENTERPRISE_OID = new String[] {
            "1.3.6.1.4.1.7546.1.4.1.2.11.1","1.3.6.1.4.1.7546.1.6.1.9.1"};
    private String[] EQTYPE = new String[]{"eqroot","axx10"};
    private String[][] TRAP_OIDS = new String[][] {{"axxEdgeTrapAlarmTrapNumber","axxEdgeTrapAlarmMoClass",
        "axxEdgeTrapAlarmSlotNumber","axxEdgeTrapAlarmPortNumber","axxEdgeTrapAlarmCBKLM","axxEdgeTrapAlarmAlarmId",
        "axxEdgeTrapAlarmSeverity","axxEdgeTrapAlarmDescription","axxEdgeTrapAlarmTimeStamp"},
        {"axx10TrapAlarmTrapNumber","axx10TrapAlarmMoClass","axx10TrapAlarmAxxEdgeSlotNumber","axx10TrapAlarmAxxEdgePortNumber",
                "axx10TrapAlarmPortNumber","axx10TrapAlarmCBKLM","axx10TrapAlarmAlarmId","axx10TrapAlarmSeverity",
                "axx10TrapAlarmDescription","axx10TrapAlarmTimeStamp"}
    };
    private String[][] COLUMN_ORDER = new String[][]{{"axxEdgeAlarmListTrapNumber","axxEdgeAlarmListMoClass",
        "axxEdgeAlarmListSlotNumber","axxEdgeAlarmListPortNumber","axxEdgeAlarmListCBKLM","axxEdgeAlarmListAlarmId",
        "axxEdgeAlarmListSeverity","axxEdgeAlarmListDescription","axxEdgeAlarmListTimeStamp"},
            {"axx10AlarmStatAlarmListTrapNumber","axx10AlarmStatAlarmListMoClass","axx10AlarmStatAlarmListAxxEdgeSlotNumber",
                    "axx10AlarmStatAlarmListAxxEdgePortNumber","axx10AlarmStatAlarmListPortNumber","axx10AlarmStatAlarmListCBKLM",
                    "axx10AlarmStatAlarmListAlarmId","axx10AlarmStatAlarmListSeverity","axx10AlarmStatAlarmListDescription",
                    "axx10AlarmStatAlarmListTimeStamp"}
    };


    protected String getEqOID() {
        return AXXEDGE_OBJECT;
    }

    public String getEqClassname() {
        return AXXEDGE_CLASS;
    }

    /**
     * Only the first table is exposed here; in this class the axx10 table is reached only through
     * the getCurrentAlarms methods.
     */
    protected String getAlarmTableOID() {
        return TABLE_OID[0];
    }

    protected String[] getTrapOIDs() {
        return TRAP_OIDS[0];
    }

    protected String[] getColumnOrder() {
        return COLUMN_ORDER[0];
    }

    public String getEqId() {
        return "AXXEDGE_2_0";
    }

    public AxxIterator getCurrentAlarms() {
          if (adapter != null) {
                // Built on the first call and reused on later calls.
                if (trapMapper == null) {
                    trapMapper = getTrapMapper();
                }
                ChainedAxxIterator iter = new ChainedAxxIterator();
                // Adds one CurrentTrapIterator per table in index order, so axxEdge alarms are
                // chained before axx10 alarms. Each iterator gets a new SnmpTable whose columns
                // follow that table's COLUMN_ORDER entry.
                for (int i = 0; i < TABLE_OID.length; i++)  {

                    SnmpTable currentAlarms = new SnmpTable();
                    String[] cols = COLUMN_ORDER[i];
                    for (int j = 0; j < cols.length; j++) {
                        currentAlarms.addColumn(cols[j]);
                    }
                    iter.add(new CurrentTrapIterator(adapter, TABLE_OID[i], COLUMN_ORDER[i], TRAP_OIDS[i],ENTERPRISE_OID[i],currentAlarms, rid));
                }
                return iter;
            } else {
                cat.error("adapter is null, returning empty AlarmNotification array");
                return new CurrentTrapIterator();
            }
    }

    /**
     * Picks the table whose EQTYPE entry equals the given id exactly. For example, "axx10" selects
     * index 1 and axx10AlarmStatAlarmListTable. An id with no match is logged and gets a
     * no-argument CurrentTrapIterator.
     */
    public AxxIterator getCurrentAlarms(OID eqtype) {
          if (adapter != null) {
                if (trapMapper == null) {
                    trapMapper = getTrapMapper();
                }
                for (int i = 0; i < ENTERPRISE_OID.length; i++) {
                    String ent = EQTYPE[i];
                    if (ent.equals(eqtype.getId())) {
                        SnmpTable currentAlarms = new SnmpTable();
                        String[] cols = COLUMN_ORDER[i];
                        for (int j = 0; j < cols.length; j++) {
                            currentAlarms.addColumn(cols[j]);
                        }
                        return new CurrentTrapIterator(adapter, TABLE_OID[i], COLUMN_ORDER[i], TRAP_OIDS[i],ENTERPRISE_OID[i],currentAlarms, rid);

                    }
                }
                cat.error("enterprise oid not found, returning empty AlarmNotification array");
            } else {
                cat.error("adapter is null, returning empty AlarmNotification array");
            }
            return new CurrentTrapIterator();
    }

}
