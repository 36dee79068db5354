/*
 * Supplies the OMS846 alarm log table name, its alarm type column, the log columns and the
 * matching trap variable names, all of which the base trap history reads through these getters.
 * All values are fixed final fields, and each getter returns the same instance on every call.
 */
package no.dravivio.im.OMS846.trap;

import no.dravivio.il.snmp.BaseTrapHistory;

public class OMS846_1_1_TrapHistory extends BaseTrapHistory {
	private final String tableOIDName = "oms846AlarmLogTable";
	private final String alarmTypeOid = "oms846AlarmLogAlarmType";
	
	/**
	 * Both arrays have 15 entries and line up by name, except at position 9. There the alarm type
	 * column sits opposite "sysName" in trapOids.
	 */
	private final String[] columnOrder = {"oms846AlarmLogTrapNumber", "oms846AlarmLogMoClass","oms846AlarmLogSlotNumber", "oms846AlarmLogPortNumber", "oms846AlarmLogCBKLM", "oms846AlarmLogAlarmId", "oms846AlarmLogSeverity", "oms846AlarmLogDescription", "oms846AlarmLogTimeStamp", "oms846AlarmLogAlarmType", "oms846AlarmLogAffectedMoClass", "oms846AlarmLogAffectedSlotNumber", "oms846AlarmLogAffectedPortNumber", "oms846AlarmLogLayerRate", "oms846AlarmLogAdditionalText"};
	
	private final String[] trapOids = {"oms846TrapAlarmTrapNumber", "oms846TrapAlarmMoClass", "oms846TrapAlarmSlotNumber", "oms846TrapAlarmPortNumber", "oms846TrapAlarmCBKLM", "oms846TrapAlarmAlarmId", "oms846TrapAlarmSeverity", "oms846TrapAlarmDescription", "oms846TrapAlarmTimeStamp", "sysName", "oms846TrapAlarmAffectedMoClass", "oms846TrapAlarmAffectedSlotNumber", "oms846TrapAlarmAffectedPortNumber", "oms846TrapAlarmLayerRate", "oms846TrapAlarmAdditionalText"};
	
	/**
	 * This equipment id is "OMS846", while the alarm loader reports "OMS846_1_1".
	 */
	private final String eqId = "OMS846";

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
