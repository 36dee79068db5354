/*
 * Loads current alarms for an AXXEDGE unit and for axx10-type equipment from two alarm list tables
 * described by parallel arrays. Index 0 is the unit table and index 1 the axx10 table, whose trap
 * variables and columns end with a remote module type field. The single-value getters give only
 * index 0. getCurrentAlarms reads both tables into one chained iterator. getCurrentAlarms(OID)
 * first maps the equipment id through OOID_MAP to an EQTYPE value and reads only that table. Both
 * need the adapter field and fill trapMapper on first use.
 */
package no.dravivio.im.AXXEDGE.trap;

import java.util.HashMap;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.il.snmp.AlarmStatusLoader;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.mgt.OID;

public class AxxEdge_2_0_AlarmLoader extends AlarmStatusLoader {

    private String AXXEDGE_CLASS = "no.dravivio.im.AXXEDGE.AXXEDGE648";
    private String AXXEDGE_OBJECT = "eqroot";
    /**
     * Maps an equipment id to the EQTYPE entry whose tables serve it; an id missing from the map
     * selects no table.
     */
    private HashMap OOID_MAP = new HashMap();
    /**
     * TABLE_OID, ENTERPRISE_OID, EQTYPE, TRAP_OIDS and COLUMN_ORDER must keep the same length and
     * order. Each loop uses one array's length to index all of them.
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
                "axx10TrapAlarmDescription","axx10TrapAlarmTimeStamp","axx10TrapAlarmRemModuleType"}
    };
    private String[][] COLUMN_ORDER = new String[][]{{"axxEdgeAlarmListTrapNumber","axxEdgeAlarmListMoClass",
        "axxEdgeAlarmListSlotNumber","axxEdgeAlarmListPortNumber","axxEdgeAlarmListCBKLM","axxEdgeAlarmListAlarmId",
        "axxEdgeAlarmListSeverity","axxEdgeAlarmListDescription","axxEdgeAlarmListTimeStamp"},
            {"axx10AlarmStatAlarmListTrapNumber","axx10AlarmStatAlarmListMoClass","axx10AlarmStatAlarmListAxxEdgeSlotNumber",
                    "axx10AlarmStatAlarmListAxxEdgePortNumber","axx10AlarmStatAlarmListPortNumber","axx10AlarmStatAlarmListCBKLM",
                    "axx10AlarmStatAlarmListAlarmId","axx10AlarmStatAlarmListSeverity","axx10AlarmStatAlarmListDescription",
                    "axx10AlarmStatAlarmListTimeStamp","axx10AlarmStatAlarmListRemModuleType"}
    };

    public AxxEdge_2_0_AlarmLoader() {
        OOID_MAP.put("eqroot","eqroot"); // Unit
        OOID_MAP.put("axx10","axx10"); // AXX10 Unit
        // axx11 has no tables of its own here and is read through the axx10 tables.
        OOID_MAP.put("axx11","axx10"); // AXX11 Unit
    }

    protected String getEqOID() {
        return AXXEDGE_OBJECT;
    }

    public String getEqClassname() {
        return AXXEDGE_CLASS;
    }

    protected String getAlarmTableOID() {
        return TABLE_OID[0];
    }

    protected String[] getTrapOIDs() {
        return TRAP_OIDS[0];
    }

    protected String[] getColumnOrder() {
        return COLUMN_ORDER[0];
    }

    protected HashMap getOidMap() {
        return OOID_MAP;
    }

    public String getEqId() {
        return "AXXEDGE_2_0";
    }

    public AxxIterator getCurrentAlarms() {
          if (adapter != null) {
                if (trapMapper == null) {
                    trapMapper = getTrapMapper();
                }
                // Tables are added in index order, so unit alarms are chained before axx10 alarms.
                // Each iterator gets its own SnmpTable with columns from the matching COLUMN_ORDER
                // entry.
                ChainedAxxIterator iter = new ChainedAxxIterator();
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
                // With no adapter, a no-argument CurrentTrapIterator is returned instead of null.
                cat.error("adapter is null, returning empty AlarmNotification array");
                return new CurrentTrapIterator();
            }
    }

    public AxxIterator getCurrentAlarms(OID eqtypeIn) {
          // The lookup runs before the adapter check. An id absent from OOID_MAP yields null,
          // which equals no EQTYPE entry, so the call logs and returns a no-argument iterator.
          // Example: "axx11" maps to "axx10", matches EQTYPE[1] and reads
          // axx10AlarmStatAlarmListTable with the second enterprise OID.
          String eqtype = (String) getOidMap().get(eqtypeIn.getId());
          if (adapter != null) {
                if (trapMapper == null) {
                    trapMapper = getTrapMapper();
                }
                for (int i = 0; i < ENTERPRISE_OID.length; i++) {
                    String ent = EQTYPE[i];
                    if (ent.equals(eqtype)) {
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
