/*
 * Refetches the last trap sequence number and missed alarms from AXXEDGE-family elements. It picks
 * one of two fixed configurations from the OID passed in, then hands off to the inherited
 * TrapRefetch logic. A configuration is a trap-log class, an enterprise OID, a list of trap
 * variable names and the matching attribute names. switchConfig writes four instance fields that
 * the getter overrides return, so the getters reflect whichever configuration the most recent
 * getLastSequenceNumber or refetchAlarm call chose, and return null before the first one. An
 * unrecognised OID logs an error and yields -1 or null without reaching the superclass.
 */
package no.dravivio.im.AXXEDGE.trap;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.trapsync.TrapRefetch;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OID;
import no.dravivio.mgt.notification.Notification;

public class AXXEDGE_2_0_TrapRefetch extends TrapRefetch {

    /**
     * Selector values for switchConfig; any other value leaves the current configuration
     * untouched.
     */
    private static final int AXXEDGE_CONFIG = 1;
    private static final int AXX10_CONFIG = 2;

    // Set by switchConfig
    private String TRAPLOG_CLASS = null;
    private String ENTERPRISE = null;
    private String[] ATTLIST = null;
    private String[] TRAP_OIDS = null;

    private String EDGE_ENTERPRISE =  "1.3.6.1.4.1.7546.1.4.1.2.11.1";
    private String EDGE_TRAPLOG_CLASS = "no.dravivio.im.AXXEDGE.trap.TrapLog";
    /**
     * Each trap OID list is as long as its attribute list (10 entries here, 12 for AXX10), with
     * sysName last, opposite AlarmType.
     */
    private String[] EDGE_TRAP_OIDS = {
            "axxEdgeTrapAlarmTrapNumber",
            "axxEdgeTrapAlarmMoClass",
            "axxEdgeTrapAlarmSlotNumber",
            "axxEdgeTrapAlarmPortNumber",
            "axxEdgeTrapAlarmCBKLM",
            "axxEdgeTrapAlarmAlarmId",
            "axxEdgeTrapAlarmSeverity",
            "axxEdgeTrapAlarmDescription",
            "axxEdgeTrapAlarmTimeStamp",
            "sysName" };
    private String[] EDGE_ATTS =
            { "TrapNumber", "MoClass", "SlotNumber", "PortNumber",
                    "Cbklm", "AlarmId", "Severity", "Description", 
                    "TimeStamp", "AlarmType" };


    private String AXX10_ENTERPRISE = "1.3.6.1.4.1.7546.1.6.1.9.1";
    private String AXX10_TRAPLOG_CLASS = "no.dravivio.im.AXX10.trap.TrapLog";
    /**
     * Adds the AXXEDGE slot and port numbers and the remote module type to the AXXEDGE set, giving
     * 12 names.
     */
    private String[] AXX10_TRAP_OIDS = {
            "axx10TrapAlarmTrapNumber",
            "axx10TrapAlarmMoClass",
            "axx10TrapAlarmAxxEdgeSlotNumber",
            "axx10TrapAlarmAxxEdgePortNumber",
            "axx10TrapAlarmPortNumber",
            "axx10TrapAlarmCBKLM",
            "axx10TrapAlarmAlarmId",
            "axx10TrapAlarmSeverity",
            "axx10TrapAlarmDescription",
            "axx10TrapAlarmTimeStamp",
            "axx10TrapAlarmRemModuleType",
            "sysName" };

    private String[] AXX10_ATTS =
    { "TrapNumber",
      "MoClass",
      "EdgeSlotNumber",
      "EdgePortNumber",
      "PortNumber",
      "Cbklm",
      "AlarmId",
      "Severity",
      "Description",
      "TimeStamp",
      "RemoteType",
      "AlarmType" };


    /**
     * Switches configuration to any new AXXEDGE family element
     * @param newConfig
     */
    private void switchConfig(int newConfig) {
        // All four fields are replaced together, so they always describe a single configuration;
        // the default branch keeps the previous values.
        switch(newConfig) {
            case AXXEDGE_CONFIG:
                TRAPLOG_CLASS = EDGE_TRAPLOG_CLASS;
                ENTERPRISE = EDGE_ENTERPRISE;
                TRAP_OIDS = EDGE_TRAP_OIDS;
                ATTLIST = EDGE_ATTS;
                break;
            case AXX10_CONFIG:
                TRAPLOG_CLASS = AXX10_TRAPLOG_CLASS;
                ENTERPRISE = AXX10_ENTERPRISE;
                TRAP_OIDS = AXX10_TRAP_OIDS;
                ATTLIST = AXX10_ATTS;
                break;
            default:
                break;
        }
    }

    /**
     * Returns sequence number
     * @see no.dravivio.il.snmp.trapsync.TrapRefetch
     * @return sn
     */
    public long getLastSequenceNumber(OID oid) {
        if(cat.isDebugEnabled()) {
            cat.debug("getLastSequenceNumber("+oid+" )");
        }

        // Detect OID and switch according to source
        if(oid.equals(new OID("axxedge")) ||
                oid.equals(new OID("axxedge_1_1")) ||
                oid.equals(new OID("eqroot"))) {
            switchConfig(AXXEDGE_CONFIG);
        }
        else if(oid.equals(new OID("remModule")) ||
                oid.equals(new OID("axx10")) ||
                oid.equals(new OID("axx11"))) {
            switchConfig(AXX10_CONFIG);
        }
        else {
            // The fields keep whatever configuration the previous call set, and -1 is returned
            // instead of a sequence number.
            cat.error("TrapRefetch is not implemented for AXXEDGE/"+oid);
            return -1;
        }

        // Calls the inherited no-argument version directly, because this class's own no-argument
        // override would route back here through "eqroot" and never end.
        return super.getLastSequenceNumber();
    }

    /**
     * Defaults to "eqroot", so a caller that gives no OID always gets the AXXEDGE configuration.
     */
    public long getLastSequenceNumber() {
        return getLastSequenceNumber(new OID("eqroot"));
    }

    /**
     * Returns last alarm
     * @see no.dravivio.il.snmp.trapsync.TrapRefetch
     * @return alarm
     */
    public Notification refetchAlarm(long seqNr) {
        // Defaults to "eqroot", the same as the no-argument getLastSequenceNumber.
        return refetchAlarm(seqNr, new OID("eqroot"));
    }

    public Notification refetchAlarm(long seqNr, OID oid) {
        if(cat.isDebugEnabled()) {
            cat.debug("refetchAlarm( "+seqNr+", "+oid+" )");
        }

        // Detect OID and switch according to source
        if(oid.equals(new OID("axxedge")) ||
                oid.equals(new OID("axxedge_1_1")) ||
                oid.equals(new OID("eqroot"))) {
            switchConfig(AXXEDGE_CONFIG);
        }
        else if(oid.equals(new OID("remModule")) ||
                oid.equals(new OID("axx10")) ||
                oid.equals(new OID("axx11"))) {
            switchConfig(AXX10_CONFIG);
        }
        else {
            cat.error("TrapRefetch is not implemented for AXXEDGE/"+oid);
            return null;
        }

        // Delegates to the inherited single-argument version, for the same reason as in
        // getLastSequenceNumber.
        return super.refetchAlarm(seqNr);
    }

    /**
     * Creates the proxy object
     */
    public Object get(MOID moid, String attribute, MappingEntry me, boolean resolve, SnmpAdapter snmpA) {
        // Returns a fresh instance with no configuration chosen yet; none of the arguments affect
        // the result.
        return new AXXEDGE_2_0_TrapRefetch();
    }

    /**
     * Returns attributes for a traplog object of the current
     * subdevice type.
     * @return attributes
     */
    public String[] getTrapLogAttributes() {
        // Null until getLastSequenceNumber or refetchAlarm has switched to a configuration.
        return ATTLIST;
    }

    /**
     * Returns the trap logs class
     * @return trap logs class
     */
    public String getTrapLogClass() {
        return TRAPLOG_CLASS;
    }

    /**
     * Returns the current enterprise object identifier
     * @return enterprise
     */
    public String getTrapEnterprise() {
        return ENTERPRISE;
    }

    /**
     * Returns a list of OIDs that we'd like to get values
     * for in an snmp query
     * @return array of oids
     */
    public String[] getTrapOids() {
        return TRAP_OIDS;
    }

}
