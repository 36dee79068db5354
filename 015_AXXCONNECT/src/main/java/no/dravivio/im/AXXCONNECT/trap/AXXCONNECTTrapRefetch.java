/*
 * Prepares the inherited TrapRefetch for AXXCONNECT trap logs. Before each sequence-number query
 * or alarm refetch, switchConfig loads the trap log class, enterprise OID, trap variable names and
 * attribute names, which the four getters then return. The no-argument overrides delegate to the
 * OID variants with an "eqroot" OID.
 */
package no.dravivio.im.AXXCONNECT.trap;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.trapsync.TrapRefetch;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OID;
import no.dravivio.mgt.notification.Notification;

public class AXXCONNECTTrapRefetch extends TrapRefetch  {
	/**
	 * The only config value handled; any other value leaves the fields as they were, and until the
	 * first switch every getter returns null.
	 */
	private static final int AXXCONNECT_CONFIG = 1;

	private String TRAPLOG_CLASS = null;
	private String ENTERPRISE = null;
	private String[] ATTLIST = null;
	private String[] TRAP_OIDS = null;

	private String  CONNECT_ENTERPRISE = "1.3.6.1.4.1.7546.1.8.1.2.11.1";
  	private String CONNECT_TRAPLOG_CLASS = "no.dravivio.im.AXXEDGE.trap.TrapLog";
	/**
	 * Lines up by position with CONNECT_ATTS; both hold ten entries, so axxConnectTrapAlarmCBKLM
	 * pairs with Cbklm and sysName with AlarmType.
	 */
	private String[] CONNECT_TRAP_OIDS =     {"axxConnectTrapAlarmTrapNumber",
									"axxConnectTrapAlarmMoClass",
									"axxConnectTrapAlarmSlotNumber",
									"axxConnectTrapAlarmPortNumber",
									"axxConnectTrapAlarmCBKLM",
									"axxConnectTrapAlarmAlarmId",
									"axxConnectTrapAlarmSeverity",
									"axxConnectTrapAlarmDescription",
									"axxConnectTrapAlarmTimeStamp",
									"sysName"};
	private String[] CONNECT_ATTS =          {"TrapNumber","MoClass", "SlotNumber", "PortNumber","Cbklm", "AlarmId",
									"Severity", "Description", "TimeStamp", "AlarmType" };

	private void switchConfig (int newConfig){
		switch (newConfig) {
			case AXXCONNECT_CONFIG: {
									TRAPLOG_CLASS = CONNECT_TRAPLOG_CLASS;
									ENTERPRISE = CONNECT_ENTERPRISE;
									TRAP_OIDS = CONNECT_TRAP_OIDS;
									ATTLIST = CONNECT_ATTS;
									break;
								}
			default: {	        //Use as default the last property set
						break;}
		}
	}

	/**
	 * The OID argument appears only in the debug log; the config is switched before delegating so
	 * the getters hold AXXCONNECT values.
	 */
	public long getLastSequenceNumber(OID oid) {
		if( cat.isDebugEnabled() )
			cat.debug("getLastSequenceNumber("+oid+" )");
		switchConfig(AXXCONNECT_CONFIG);
		return super.getLastSequenceNumber();
	}

	@Override
	public long getLastSequenceNumber() {
		return this.getLastSequenceNumber(new OID("eqroot"));
	}

	@Override
	public Notification refetchAlarm(long seqNr){
		return this.refetchAlarm(seqNr, new OID("eqroot"));
	}

	public Notification refetchAlarm(long seqNr, OID oid){
		if( cat.isDebugEnabled() )
			cat.debug("refetchAlarm( "+seqNr+", "+oid+" )");
		switchConfig(AXXCONNECT_CONFIG);
		return super.refetchAlarm(seqNr);
	}

	/**
	 * Ignores all its arguments and returns a new instance.
	 */
	public Object get( MOID moid, String attribute, MappingEntry entry,
		boolean supressError, SnmpAdapter adapter){
		return new AXXCONNECTTrapRefetch();
	}

	/**
	 * Returns the configured array itself, not a copy.
	 */
	public String[] getTrapLogAttributes() {
		return this.ATTLIST;
	}

	public String getTrapLogClass() {
		return this.TRAPLOG_CLASS;
	}

	public String getTrapEnterprise() {
		return this.ENTERPRISE;
	}

	public String[] getTrapOids() {
		return this.TRAP_OIDS;
	}
}
