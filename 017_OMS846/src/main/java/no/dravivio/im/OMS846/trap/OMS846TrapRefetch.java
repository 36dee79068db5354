/*
 * Feeds the OMS846 trap log configuration into the generic trap refetch logic. Each public entry
 * point defaults to the "eqroot" OID, calls switchConfig to load the trap log class, enterprise
 * OID, trap variable names and attribute names into instance fields, and then delegates to the
 * base TrapRefetch. The getters return those fields, so they stay null until getLastSequenceNumber
 * or refetchAlarm has run on the same instance. The OID argument is only used in debug logging.
 */
package no.dravivio.im.OMS846.trap;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.trapsync.TrapRefetch;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OID;
import no.dravivio.mgt.notification.Notification;

public class OMS846TrapRefetch extends TrapRefetch {
  /** Id of current loadable module. */
  private static final int OMS846_CONFIG = 1;

  private String TRAPLOG_CLASS = null;

  private String ENTERPRISE = null;

  private String ATTLIST[] = null;

  private String TRAP_OIDS[] = null;

  // *** used for OMS846
  private String OMS846_ENTERPRISE = "1.3.6.1.4.1.193.159.1.1.2.11.1";

  private String OMS846_TRAPLOG_CLASS = "no.dravivio.im.AXXEDGE.trap.TrapLog";

  private String[] OMS846_TRAP_OIDS = { "oms846TrapAlarmTrapNumber", // 0
      "oms846TrapAlarmMoClass", "oms846TrapAlarmSlotNumber",
      "oms846TrapAlarmPortNumber", "oms846TrapAlarmCBKLM", "oms846TrapAlarmAlarmId", // 5
      "oms846TrapAlarmSeverity", "oms846TrapAlarmDescription", "oms846TrapAlarmTimeStamp", // 8
      "sysName"};

  private String[] OMS846_ATTS = { "TrapNumber", "MoClass", "SlotNumber", "PortNumber", "Cbklm", "AlarmId", "Severity", "Description",
      "TimeStamp", "AlarmType" };

  /**
   * Switch configurations. OMS846_CONFIG
   */
  private void switchConfig(int newConfig) {
    // Only OMS846_CONFIG is handled; any other value leaves the current fields unchanged.
    switch (newConfig) {
      case OMS846_CONFIG :
        TRAPLOG_CLASS = OMS846_TRAPLOG_CLASS;
        ENTERPRISE = OMS846_ENTERPRISE;
        TRAP_OIDS = OMS846_TRAP_OIDS;
        ATTLIST = OMS846_ATTS;
        break;
    }
  }

  /**
   * Get last sequence number from LOG.
   */
  public long getLastSequenceNumber(OID oid) {
    if (cat.isDebugEnabled())
      cat.debug("getLastSequenceNumber(" + oid + " )");
    switchConfig(OMS846_CONFIG);
    return super.getLastSequenceNumber();
  }

  @Override
  public long getLastSequenceNumber() {
    return this.getLastSequenceNumber(new OID("eqroot"));
  }

  @Override
  public Notification refetchAlarm(long seqNr) {
    return refetchAlarm(seqNr, new OID("eqroot"));
  }

  /**
   * Re-fetch the alarm with the given sequence number. OID == eqroot
   */
  public Notification refetchAlarm(long seqNr, OID oid) {
    if (cat.isDebugEnabled())
      cat.debug("refetchAlarm( " + seqNr + ", " + oid + " )");
    switchConfig(OMS846_CONFIG);
    return super.refetchAlarm(seqNr);
  }

  /**
   * Returns a new instance of this refetcher.
   */
  public Object get(MOID moid, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
    // Ignores every argument and returns a fresh refetcher, whose configuration fields are null
    // until one of its entry points runs.
    return new OMS846TrapRefetch();
  }

  /**
   * These getters return the configured arrays and strings themselves, not copies.
   */
  public String[] getTrapLogAttributes() {
    return ATTLIST;
  }

  public String getTrapLogClass() {
    return TRAPLOG_CLASS;
  }

  public String getTrapEnterprise() {
    return ENTERPRISE;
  }
  public String[] getTrapOids() {
	    return TRAP_OIDS;
	  }
}
