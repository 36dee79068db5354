/*
 * Loads the alarms currently active on the connect node by reading its alarm list table over SNMP.
 * The fixed settings are exposed through the getters. getCurrentAlarms builds a
 * CurrentTrapIterator over the table and gives it the column names, the matching trap variable
 * names and the trap enterprise.
 */
package no.dravivio.im.AXXCONNECT.trap;

import no.dravivio.common.AxxIterator;
import no.dravivio.il.snmp.AlarmStatusLoader;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.mgt.OID;

public class AxxConnectAlarmLoader extends AlarmStatusLoader {
    private String AXXCONNECT_CLASS = "no.dravivio.im.AXXCONNECT.AXXCONNECT";
    private String AXXCONNECT_OBJECT = "eqroot";
    private String TRAP_ENTERPRISE = "1.3.6.1.4.1.7546.1.8.1.2.11.1";
    private String TABLE_OID = "axxConnectAlarmListTable";

    /**
     * Nine trap variable names, each in the same position as its column in COLUMN_ORDER.
     */
    private String[] TRAP_OIDS = {
        "axxConnectTrapAlarmTrapNumber",
        "axxConnectTrapAlarmMoClass",
        "axxConnectTrapAlarmSlotNumber",
        "axxConnectTrapAlarmPortNumber",
        "axxConnectTrapAlarmCBKLM",
        "axxConnectTrapAlarmAlarmId",
        "axxConnectTrapAlarmSeverity",
        "axxConnectTrapAlarmDescription",
        "axxConnectTrapAlarmTimeStamp"};

    private String[] COLUMN_ORDER = {
        "axxConnectAlarmListTrapNumber",
        "axxConnectAlarmListMoClass",
        "axxConnectAlarmListSlotNumber",
        "axxConnectAlarmListPortNumber",
        "axxConnectAlarmListCBKLM",
        "axxConnectAlarmListAlarmId",
        "axxConnectAlarmListSeverity",
        "axxConnectAlarmListDescription",
        "axxConnectAlarmListTimeStamp"};

    protected String getEqOID() {
        return AXXCONNECT_OBJECT;
    }

    public String getEqClassname() {
        return AXXCONNECT_CLASS;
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
        return "AXXCONNECT";
    }

    /**
     * Fetches the trap mapper on first use and keeps it in the inherited field. Without an adapter
     * it logs and returns an iterator built from this loader alone.
     */
    public AxxIterator getCurrentAlarms() {
        if (adapter != null) {
            if (trapMapper == null) {
                trapMapper = getTrapMapper();
            }

            // The table gets one column per entry of COLUMN_ORDER, in order, before it is handed
            // to the iterator.
            SnmpTable currentAlarms = new SnmpTable();
            String[] cols = COLUMN_ORDER;

            for (int j = 0; j < cols.length; j++) {
                currentAlarms.addColumn(cols[j]);
            }

            AxxIterator iter =
                new AlarmStatusLoader.CurrentTrapIterator(
                    this,
                    adapter,
                    TABLE_OID,
                    COLUMN_ORDER,
                    TRAP_OIDS,
                    TRAP_ENTERPRISE,
                    currentAlarms,
                    rid);

            return iter;
        } else {
            cat.error("adapter is null, returning empty AlarmNotification array");
        }

        return new AlarmStatusLoader.CurrentTrapIterator(this);
    }

    /**
     * The equipment type argument is ignored, so the result is the same as the no-argument call.
     */
    public AxxIterator getCurrentAlarms(OID eqtypeIn) {
        return getCurrentAlarms();
    }
}
