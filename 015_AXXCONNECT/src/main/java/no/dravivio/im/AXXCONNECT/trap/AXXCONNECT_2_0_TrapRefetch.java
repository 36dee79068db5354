/*
 * Supplies the connect node's trap log settings to the shared refetch logic used for trap
 * synchronisation. The four settings fields start null and are filled by switchConfig. Both
 * getLastSequenceNumber(OID) and refetchAlarm(long, OID) call switchConfig before delegating to
 * the base class, so the getters return null until one of them has run. The no-argument overrides
 * pass a fixed eqroot OID, which is only written to the debug log.
 */
package no.dravivio.im.AXXCONNECT.trap;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.trapsync.TrapRefetch;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OID;
import no.dravivio.mgt.notification.Notification;

public class AXXCONNECT_2_0_TrapRefetch extends TrapRefetch {
    /**
     * The only config id switchConfig recognises; any other value leaves the fields as they are.
     */
    private static final int AXXCONNECT_CONFIG = 1;

    private String TRAPLOG_CLASS = null;
    private String ENTERPRISE = null;
    private String[] ATTLIST = null;
    private String[] TRAP_OIDS = null;

    private String CONNECT_ENTERPRISE = "1.3.6.1.4.1.7546.1.8.1.2.11.1";
    private String CONNECT_TRAPLOG_CLASS = "no.dravivio.im.AXXEDGE.trap.TrapLog";

    /**
     * Trap variable names, 15 entries in the same order as CONNECT_ATTS, where sysName sits at the
     * position of AlarmType.
     */
    private String[] CONNECT_TRAP_OIDS = { "axxConnectTrapAlarmTrapNumber", "axxConnectTrapAlarmMoClass",
            "axxConnectTrapAlarmSlotNumber", "axxConnectTrapAlarmPortNumber", "axxConnectTrapAlarmCBKLM",
            "axxConnectTrapAlarmAlarmId", "axxConnectTrapAlarmSeverity", "axxConnectTrapAlarmDescription",
            "axxConnectTrapAlarmTimeStamp", "sysName", "axxConnectTrapAlarmAffectedMoClass",
            "axxConnectTrapAlarmAffectedSlotNumber", "axxConnectTrapAlarmAffectedPortNumber",
            "axxConnectTrapAlarmLayerRate", "axxConnectTrapAlarmAdditionalText" };

    private String[] CONNECT_ATTS = { "TrapNumber", "MoClass", "SlotNumber", "PortNumber", "Cbklm", "AlarmId",
            "Severity", "Description", "TimeStamp", "AlarmType", "AffectedMoClass", "AffectedSlotNumber",
            "AffectedPortNumber", "LayerRate", "AdditionalText" };

    /**
     * Copies the connect settings into the active fields; calling it again just assigns the same
     * references.
     */
    private void switchConfig(int newConfig) {
        switch (newConfig) {
        case AXXCONNECT_CONFIG:
            TRAPLOG_CLASS = CONNECT_TRAPLOG_CLASS;
            ENTERPRISE = CONNECT_ENTERPRISE;
            TRAP_OIDS = CONNECT_TRAP_OIDS;
            ATTLIST = CONNECT_ATTS;
            break;
        default:
            break;
        }
    }

    public long getLastSequenceNumber(OID oid) {
            if (cat.isDebugEnabled()) {
            cat.debug("getLastSequenceNumber(" + oid + " )");
        }
        
        // Must run before the base call so the settings getters return the connect values and not
        // null.
        switchConfig(AXXCONNECT_CONFIG);
        return super.getLastSequenceNumber();
    }

    @Override
    public long getLastSequenceNumber() {
        return getLastSequenceNumber(new OID("eqroot"));
    }

    @Override
    public Notification refetchAlarm(long seqNr) {
        return refetchAlarm(seqNr, new OID("eqroot"));
    }

    public Notification refetchAlarm(long seqNr, OID oid) {
        
        if (cat.isDebugEnabled()) {
            cat.debug("refetchAlarm( " + seqNr + ", " + oid + " )");
        }

        switchConfig(AXXCONNECT_CONFIG);
        return super.refetchAlarm(seqNr);
    }

    public Object get(MOID moid, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter) {
        return new AXXCONNECT_2_0_TrapRefetch();
    }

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
