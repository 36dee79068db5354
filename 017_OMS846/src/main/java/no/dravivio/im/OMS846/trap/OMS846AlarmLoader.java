/*
 * Configures the generic SNMP alarm status loader for the OMS846. The getters hand the base class
 * the equipment class and object, the alarm list table and the paired trap and column names.
 * getCurrentAlarms builds an iterator over the current alarm table from these same fields.
 */
package no.dravivio.im.OMS846.trap;

import no.dravivio.common.AxxIterator;
import no.dravivio.il.snmp.AlarmStatusLoader;
import no.dravivio.il.snmp.SnmpTable;
import no.dravivio.mgt.OID;

/**
 *  Loads the current alarms from the OMS846 alarm list table.
 */

public class OMS846AlarmLoader extends AlarmStatusLoader {

	private String OMS846_CLASS = "no.dravivio.im.OMS846.OMS846";
	private String OMS846_OBJECT = "eqroot";
	private String TRAP_ENTERPRISE = "1.3.6.1.4.1.193.159.1.1.2.11.1";
	private String TABLE_OID = "oms846AlarmListTable";

	/**
	 * The trap varbind names match COLUMN_ORDER by position, through the shared suffix. Both
	 * arrays hold nine entries, so reordering one without the other pairs the wrong values.
	 */
	private String[] TRAP_OIDS = {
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

	private String[] COLUMN_ORDER = {
		"oms846AlarmListTrapNumber",
		"oms846AlarmListMoClass",
		"oms846AlarmListSlotNumber",
		"oms846AlarmListPortNumber",
		"oms846AlarmListCBKLM",
		"oms846AlarmListAlarmId",
		"oms846AlarmListSeverity",
		"oms846AlarmListDescription",
		"oms846AlarmListTimeStamp"
	};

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

	/** Returns the equipment id. */
	public String getEqId() {
		return "OMS846";
	}

	/**
	 * Current Alarms report.
	 */	
	public AxxIterator getCurrentAlarms() {
		if (adapter != null) {
			// The trap mapper is fetched lazily on the first call and kept for later calls.
			if (trapMapper == null) trapMapper = this.getTrapMapper();

			// The empty table gets one column per COLUMN_ORDER name, in the same order, before it
			// is handed to the iterator.
			SnmpTable currentAlarms = new SnmpTable();
			for (int j = 0; j < COLUMN_ORDER.length; j++) {
				currentAlarms.addColumn(COLUMN_ORDER[j]);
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
					rid
				);
			return iter;
		} else {
			// Without an adapter no table can be read, so an empty iterator built from this loader
			// alone is returned.
			cat.error("adapter is null, returning empty AlarmNotification array");
			return new AlarmStatusLoader.CurrentTrapIterator(this);
		}
	}

	/**
	 * The equipment type argument is ignored, and the result is the same as the no-argument form.
	 */
	public AxxIterator getCurrentAlarms(OID eqtypeIn) {
		return this.getCurrentAlarms();
	}
}
