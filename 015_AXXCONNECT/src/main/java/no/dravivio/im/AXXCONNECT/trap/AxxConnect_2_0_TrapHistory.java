/*
 * Gives BaseTrapHistory the names it needs to read this equipment's alarm log: the log table, its
 * alarm-type column, the log column names, the matching trap variable names and the equipment id.
 * Each getter returns the same final field on every call, with no copy, so every caller shares
 * these arrays.
 */
package no.dravivio.im.AXXCONNECT.trap;

import no.dravivio.il.snmp.BaseTrapHistory;

public class AxxConnect_2_0_TrapHistory extends BaseTrapHistory {
	
	private final String tableOIDName = "axxConnectAlarmLogTable";
	
	/**
	 * This column is also entry 9 of columnOrder; in trapOids, that position holds sysName.
	 */
	private final String alarmTypeOid = "axxConnectAlarmLogAlarmType";
	
	// must have same order as trapOids
	private final String[] columnOrder =
			{"axxConnectAlarmLogTrapNumber", "axxConnectAlarmLogMoClass",
			 "axxConnectAlarmLogSlotNumber", "axxConnectAlarmLogPortNumber",
			 "axxConnectAlarmLogCBKLM", "axxConnectAlarmLogAlarmId",
			 "axxConnectAlarmLogSeverity", "axxConnectAlarmLogDescription",
			 "axxConnectAlarmLogTimeStamp", "axxConnectAlarmLogAlarmType",
			 "axxConnectAlarmLogAffectedMoClass",
			 "axxConnectAlarmLogAffectedSlotNumber",
			 "axxConnectAlarmLogAffectedPortNumber",
			 "axxConnectAlarmLogLayerRate",
			 "axxConnectAlarmLogAdditionalText"};

	/**
	 * Both arrays have 15 entries, and entry i here pairs with entry i of columnOrder; for
	 * example, entry 5 is the alarm id in both.
	 */
	private final String[] trapOids = {"axxConnectTrapAlarmTrapNumber",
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
	
	/**
	 * This is the same id string that AxxConnect_2_0_AlarmLoader.getEqId returns.
	 */
	private final String eqId = "AXXCONNECT_2_0";

	/**
	 * Returns the field array itself, so a caller that writes into it changes what this history
	 * uses.
	 */
	public String[] getTrapOids() {
		return trapOids;
	}

  /* (non-Javadoc)
   * @see no.dravivio.il.snmp.BaseTrapHistory#getEqId()
   */
  public String getEqId() {
    return eqId;
  }

  /* (non-Javadoc)
   * @see no.dravivio.il.snmp.BaseTrapHistory#getAlarmTypeOID()
   */
  public String getAlarmTypeOID() {
    return alarmTypeOid;
  }

  /* (non-Javadoc)
   * @see no.dravivio.il.snmp.BaseTrapHistory#getColumnOrder()
   */
  public String[] getColumnOrder() {
    return columnOrder;
  }

  /* (non-Javadoc)
   * @see no.dravivio.il.snmp.BaseTrapHistory#getTableOIDName()
   */
  public String getTableOIDName() {
    return tableOIDName;
  }

}
