/*
 * Supplies the generic trap history with the OMS846 alarm log table, its column order, the trap
 * varbind names and the alarm type column. All of these are fixed strings returned by getters.
 */
package no.dravivio.im.OMS846.trap;

import no.dravivio.il.snmp.BaseTrapHistory;

/**
 *  This class is used to query the OMS846 alarm log and recreate
 *  those alarms.
 */

public class OMS846TrapHistory extends BaseTrapHistory {
	private final String tableOIDName = "oms846AlarmLogTable";
	private final String alarmTypeOid = "oms846AlarmLogAlarmType";

	/**
	 * There are ten columns. The first nine pair by position with trapOids, and the last one is
	 * the alarm type column named by alarmTypeOid.
	 */
	private final String [] columnOrder = {
		"oms846AlarmLogTrapNumber",
		"oms846AlarmLogMoClass",
		"oms846AlarmLogSlotNumber",
		"oms846AlarmLogPortNumber",
		"oms846AlarmLogCBKLM",
		"oms846AlarmLogAlarmId",
		"oms846AlarmLogSeverity",
		"oms846AlarmLogDescription",
		"oms846AlarmLogTimeStamp",
		"oms846AlarmLogAlarmType"
	};

	/**
	 * These are the same nine varbind names as TRAP_OIDS in OMS846AlarmLoader, so logged alarms
	 * and current alarms use one naming.
	 */
	private final String [] trapOids =
		{
			"oms846TrapAlarmTrapNumber",
			"oms846TrapAlarmMoClass",
			"oms846TrapAlarmSlotNumber",
			"oms846TrapAlarmPortNumber",
			"oms846TrapAlarmCBKLM",
			"oms846TrapAlarmAlarmId",
			"oms846TrapAlarmSeverity",
			"oms846TrapAlarmDescription",
			"oms846TrapAlarmTimeStamp"
		};

	private final String eqId = "OMS846";

	public String[] getTrapOids(){
		return trapOids;
	}	

	public String getEqId(){
		return eqId;
	}

	public String getAlarmTypeOID(){
		return alarmTypeOid;
	}

	public String[] getColumnOrder(){
		return columnOrder;
	}

	public String getTableOIDName(){
		return tableOIDName;
	}
}
