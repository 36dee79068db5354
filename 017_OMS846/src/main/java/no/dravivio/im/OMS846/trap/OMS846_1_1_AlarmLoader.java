/*
 * Configures the generic alarm status loader for OMS846 equipment. The getters give the base class
 * the equipment class and object, the alarm list table name, and two 15-entry arrays that pair
 * each alarm list column with the trap variable it stands for. getCurrentAlarms obtains the trap
 * mapper on first use and returns an iterator that reads the current alarm table through the
 * adapter. Without an adapter it logs an error and returns an iterator built from this loader
 * alone.
 */
package no.dravivio.im.OMS846.trap;

import no.dravivio.common.AxxIterator;
import no.dravivio.il.snmp.AlarmStatusLoader;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.mgt.OID;

public class OMS846_1_1_AlarmLoader extends AlarmStatusLoader {
  private String OMS846_CLASS = "no.dravivio.im.OMS846.OMS846";
  private String OMS846_OBJECT = "eqroot";
  private String TRAP_ENTERPRISE = "1.3.6.1.4.1.193.159.1.1.2.11.1";
  private String TABLE_OID = "oms846AlarmListTable";
  /**
   * Entry i matches COLUMN_ORDER entry i by name, so both arrays must keep the same length and
   * order when edited.
   */
  private String[] TRAP_OIDS = { "oms846TrapAlarmTrapNumber", "oms846TrapAlarmMoClass", "oms846TrapAlarmSlotNumber",
      "oms846TrapAlarmPortNumber", "oms846TrapAlarmCBKLM", "oms846TrapAlarmAlarmId", "oms846TrapAlarmSeverity",
      "oms846TrapAlarmDescription", "oms846TrapAlarmTimeStamp", "sysName", "oms846TrapAlarmAffectedMoClass",
      "oms846TrapAlarmAffectedSlotNumber", "oms846TrapAlarmAffectedPortNumber", "oms846TrapAlarmLayerRate",
      "oms846TrapAlarmAdditionalText" };

  private String[] COLUMN_ORDER = { "oms846AlarmListTrapNumber", "oms846AlarmListMoClass", "oms846AlarmListSlotNumber",
      "oms846AlarmListPortNumber", "oms846AlarmListCBKLM", "oms846AlarmListAlarmId", "oms846AlarmListSeverity",
      "oms846AlarmListDescription", "oms846AlarmListTimeStamp", "sysName", "oms846AlarmListAffectedMoClass",
      "oms846AlarmListAffectedSlotNumber", "oms846AlarmListAffectedPortNumber", "oms846AlarmListLayerRate",
      "oms846AlarmListAdditionalText" };

  protected String getEqOID() {
    return OMS846_OBJECT;
  }

  public String getEqClassname() {
    return OMS846_CLASS;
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
    return "OMS846_1_1";
  }

  public AxxIterator getCurrentAlarms() {
    if (adapter != null) {
      // The trap mapper is fetched once and then reused by later calls.
      if (trapMapper == null)
        trapMapper = getTrapMapper();

      // The table gets one column per COLUMN_ORDER entry, in the same order, before it is handed
      // to the iterator.
      SnmpTable currentAlarms = new SnmpTable();

      String[] cols = COLUMN_ORDER;
      for (int j = 0; j < cols.length; j++) {
        currentAlarms.addColumn(cols[j]);
      }

      AxxIterator iter = new CurrentTrapIterator(this, adapter, TABLE_OID, COLUMN_ORDER, TRAP_OIDS, TRAP_ENTERPRISE, currentAlarms, rid);

      return iter;
    } else {
      cat.error("adapter is null, returning empty AlarmNotification array");
      return new CurrentTrapIterator(this);
    }
  }

  /**
   * The equipment type argument is ignored, so every caller gets the same current alarm list.
   */
  public AxxIterator getCurrentAlarms(OID eqtypeIn) {
    return getCurrentAlarms();
  }
}
