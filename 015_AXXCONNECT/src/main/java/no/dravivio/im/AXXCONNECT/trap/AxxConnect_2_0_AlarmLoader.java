/*
 * Gives the generic SNMP alarm status loader everything specific to this equipment: its class
 * name, object id, trap enterprise OID, alarm table name, trap variable names and table column
 * names. It also builds the iterator over the alarms that are active now. getCurrentAlarms creates
 * the trap mapper on first use and builds an empty SnmpTable with one column per COLUMN_ORDER
 * entry. It passes that table, both name arrays, the enterprise OID and rid to a
 * CurrentTrapIterator. When no adapter is set, it logs an error and returns a CurrentTrapIterator
 * that holds only this loader.
 */
package no.dravivio.im.AXXCONNECT.trap;

import no.dravivio.common.AxxIterator;
import no.dravivio.il.snmp.AlarmStatusLoader;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.mgt.OID;

public class AxxConnect_2_0_AlarmLoader
	extends AlarmStatusLoader {

  // SNMP EQUIPMENT IDENTITY
 private String AXXCONNECT_CLASS = "no.dravivio.im.AXXCONNECT.AXXCONNECT";
 private String AXXCONNECT_OBJECT = "eqroot";
 private String TRAP_ENTERPRISE = "1.3.6.1.4.1.7546.1.8.1.2.11.1";
 private String TABLE_OID = "axxConnectAlarmListTable";

 /**
  * Trap variable names. Each position lines up with the same position in COLUMN_ORDER; for
  * example, entry 2 is the slot number in both and entry 9 is sysName in both. Both arrays go to
  * CurrentTrapIterator together, so keep them the same length and order.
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
     "axxConnectTrapAlarmTimeStamp",
     "sysName",
     "axxConnectTrapAlarmAffectedMoClass",
     "axxConnectTrapAlarmAffectedSlotNumber",
     "axxConnectTrapAlarmAffectedPortNumber",
     "axxConnectTrapAlarmLayerRate",
     "axxConnectTrapAlarmAdditionalText"};

 private String[] COLUMN_ORDER = {
     "axxConnectAlarmListTrapNumber",
     "axxConnectAlarmListMoClass",
     "axxConnectAlarmListSlotNumber",
     "axxConnectAlarmListPortNumber",
     "axxConnectAlarmListCBKLM",
     "axxConnectAlarmListAlarmId",
     "axxConnectAlarmListSeverity",
     "axxConnectAlarmListDescription",
     "axxConnectAlarmListTimeStamp",
     "sysName",
     "axxConnectAlarmListAffectedMoClass",
     "axxConnectAlarmListAffectedSlotNumber",
     "axxConnectAlarmListAffectedPortNumber",
     "axxConnectAlarmListLayerRate",
     "axxConnectAlarmListAdditionalText"};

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
		return "AXXCONNECT_2_0";
	}


  public AxxIterator getCurrentAlarms() {
    if (adapter != null) {
      // The mapper is fetched only on the first call with an adapter and is reused after that.
      if (trapMapper == null) {
        trapMapper = getTrapMapper();
      }

      //create column objects for current alarms
      SnmpTable currentAlarms = new SnmpTable();
      // The table's columns are added in COLUMN_ORDER order, the same array that is handed to the
      // iterator, so column positions match.
      String cols[] = COLUMN_ORDER;
      for (int j = 0; j < cols.length; j++) {
        currentAlarms.addColumn(cols[j]);
      }

      AxxIterator iter = new CurrentTrapIterator(this
          ,adapter
          ,TABLE_OID
			 	, COLUMN_ORDER
				, TRAP_OIDS
				, TRAP_ENTERPRISE,
          currentAlarms, rid);
      return iter;
    }else {
      cat.error(
          "adapter is null, returning empty AlarmNotification array");
      return new CurrentTrapIterator(this);
    }
  }


  /**
   * The equipment type argument is ignored, and the result is the same as the no-argument form.
   */
  public AxxIterator getCurrentAlarms(OID eqtypeIn) {
    return getCurrentAlarms();
  }


}
