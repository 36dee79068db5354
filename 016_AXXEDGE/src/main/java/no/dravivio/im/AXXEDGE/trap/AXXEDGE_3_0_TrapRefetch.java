package no.dravivio.im.AXXEDGE.trap;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.trapsync.TrapRefetch;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OID;
import no.dravivio.mgt.notification.Notification;

/**
 * Refetch for the AXXEDGE family only. Unlike the 2.0 version, it also queries the
 * affected-object, layer-rate and additional-text variables.
 */
public class AXXEDGE_3_0_TrapRefetch extends TrapRefetch {

    private static final int AXXEDGE_CONFIG = 1;

    // Set by switchConfig
    private String TRAPLOG_CLASS = null;
    private String ENTERPRISE = null;
    private String[] ATTLIST = null;
    private String[] TRAP_OIDS = null;

    private String EDGE_ENTERPRISE =  "1.3.6.1.4.1.7546.1.4.1.2.11.1";
    private String EDGE_TRAPLOG_CLASS = "no.dravivio.im.AXXEDGE.trap.TrapLog";
    /**
     * Holds 15 entries, as does EDGE_ATTS; add entries to both lists together.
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
            "sysName",
            "axxEdgeTrapAlarmAffectedMoClass",
            "axxEdgeTrapAlarmAffectedSlotNumber",
            "axxEdgeTrapAlarmAffectedPortNumber",
            "axxEdgeTrapAlarmLayerRate",
            "axxEdgeTrapAlarmAdditionalText" };
    private String[] EDGE_ATTS =
            { "TrapNumber", "MoClass", "SlotNumber", "PortNumber",
                    "Cbklm", "AlarmId", "Severity", "Description", 
                    "TimeStamp", "AlarmType", 
                    "AffectedMoClass","AffectedSlotNumber",
                    "AffectedPortNumber", "LayerRate", "AdditionalText" };
    

    /**
     * Switches configuration to any new AXXEDGE family element
     * @param newConfig
     */
    private void switchConfig(int newConfig) {
        // Any other value changes nothing and keeps the current lists.
        switch(newConfig) {
            case AXXEDGE_CONFIG:
                TRAPLOG_CLASS = EDGE_TRAPLOG_CLASS;
                ENTERPRISE = EDGE_ENTERPRISE;
                TRAP_OIDS = EDGE_TRAP_OIDS;
                ATTLIST = EDGE_ATTS;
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
        else {
            cat.error("TrapRefetch is not implemented for AXXEDGE/"+oid);
            return -1;
        }

        // The config is switched before this call so that the getters return the AXXEDGE lists
        // while it runs.
        return super.getLastSequenceNumber();
    }

    /**
     * Returns sequence number
     * @see no.dravivio.il.snmp.trapsync.TrapRefetch
     * @return sn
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
        return refetchAlarm(seqNr, new OID("eqroot"));
    }

    /**
     * Returns last alarm
     * @see no.dravivio.il.snmp.trapsync.TrapRefetch
     * @return alarm
     */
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
        else {
            cat.error("TrapRefetch is not implemented for AXXEDGE/"+oid);
            return null;
        }

        return super.refetchAlarm(seqNr);
    }

    /**
     * Creates the proxy object
     */
    public Object get(MOID moid, String attribute, MappingEntry me, boolean resolve, SnmpAdapter snmpA) {
        // The arguments are ignored; each call returns a fresh instance whose lists start out
        // null.
        return new AXXEDGE_3_0_TrapRefetch();
    }

    /**
     * Returns attributes for a traplog object of the current
     * subdevice type.
     * @return attributes
     */
    public String[] getTrapLogAttributes() {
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
