/*
 * Exposes the AXXEDGE alarm list settings to the AlarmStatusLoader base through getters that
 * return fixed constants. These are the equipment class name, the root object name, the current
 * alarm table, and the trap and table column names.
 */
package no.dravivio.im.AXXEDGE.trap;

import no.dravivio.il.snmp.AlarmStatusLoader;

public class AxxEdgeAlarmLoader extends AlarmStatusLoader {

    private String AXXEDGE_CLASS = "no.dravivio.im.AXXEDGE.AXXEDGE648";
    private String AXXEDGE_OBJECT = "eqroot";
    private String TABLE_OID = "axxEdgeAlarmListTable";
    /**
     * Nine trap variable names. Entry j names the same field as COLUMN_ORDER entry j (trap number,
     * MO class, slot, port and so on), so change the two arrays together.
     */
    private String[] TRAP_OIDS = new String[]{"axxEdgeTrapAlarmTrapNumber","axxEdgeTrapAlarmMoClass",
        "axxEdgeTrapAlarmSlotNumber","axxEdgeTrapAlarmPortNumber","axxEdgeTrapAlarmCBKLM","axxEdgeTrapAlarmAlarmId",
        "axxEdgeTrapAlarmSeverity","axxEdgeTrapAlarmDescription","axxEdgeTrapAlarmTimeStamp"};
    private String[] COLUMN_ORDER = new String[] {"axxEdgeAlarmListTrapNumber","axxEdgeAlarmListMoClass",
        "axxEdgeAlarmListSlotNumber","axxEdgeAlarmListPortNumber","axxEdgeAlarmListCBKLM","axxEdgeAlarmListAlarmId",
        "axxEdgeAlarmListSeverity","axxEdgeAlarmListDescription","axxEdgeAlarmListTimeStamp"};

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
        return "AXXEDGE";
    }
}
