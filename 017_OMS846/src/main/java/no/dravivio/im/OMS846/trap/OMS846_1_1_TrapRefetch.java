/*
 * Supplies the OMS846 1.1 settings handed out by the getters: trap log class, enterprise OID, trap
 * variable names and attribute names. The settings fields stay null until switchConfig runs. That
 * happens only inside getLastSequenceNumber(OID) and refetchAlarm(long, OID), each of which then
 * delegates to the superclass; the no-argument overrides route through them with the OID "eqroot".
 * The OID argument is only logged, and OMS846_CONFIG is the only configuration handled.
 */
package no.dravivio.im.OMS846.trap;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.trapsync.TrapRefetch;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OID;
import no.dravivio.mgt.notification.Notification;

/**
 * The trap-refetch mechanism for OMS846 ver 1.1
 *
 *
 */
public class OMS846_1_1_TrapRefetch extends TrapRefetch {

  private static final int OMS846_CONFIG   = 1;

  /**
   * These are the active settings, null until switchConfig sets them, so the getters below return
   * null before the first sequence-number or refetch call.
   */
  private String   TRAPLOG_CLASS = null;
  private String   ENTERPRISE    = null;
  private String[] ATTLIST       = null;
  private String[] TRAP_OIDS     = null;

  private String OMS846_ENTERPRISE   = "1.3.6.1.4.1.193.159.1.1.2.11.1";// hardcoded
  private String OMS846_TRAPLOG_CLASS= "no.dravivio.im.AXXEDGE.trap.TrapLog";
  private String[] OMS846_TRAP_OIDS = {
      "oms846TrapAlarmTrapNumber",
      "oms846TrapAlarmMoClass",
      "oms846TrapAlarmSlotNumber",
      "oms846TrapAlarmPortNumber",
      "oms846TrapAlarmCBKLM",
      "oms846TrapAlarmAlarmId",
      "oms846TrapAlarmSeverity",
      "oms846TrapAlarmDescription",
      "oms846TrapAlarmTimeStamp",
      "sysName",
      "oms846TrapAlarmAffectedMoClass",
      "oms846TrapAlarmAffectedSlotNumber",
      "oms846TrapAlarmAffectedPortNumber",
      "oms846TrapAlarmLayerRate",
      "oms846TrapAlarmAdditionalText",
  };

  /**
   * Holds 15 attribute names, the same count as OMS846_TRAP_OIDS, position for position.
   */
  private String[] OMS846_ATTS = {
      "TrapNumber"          ,
      "MoClass"             ,
      "SlotNumber"          ,
      "PortNumber"          ,
      "Cbklm"               ,
      "AlarmId"             ,
      "Severity"            ,
      "Description"         ,
      "TimeStamp"           ,
      "AlarmType"           ,  
      "AffectedMoClass"     , 
      "AffectedSlotNumber"  , 
      "AffectedPortNumber"  , 
      "LayerRate"           , 
      "AdditionalText"      
  };

  /**
   * Any value other than OMS846_CONFIG leaves the current settings unchanged.
   */
  private void switchConfig(int newConfig){
    switch(newConfig){
    case OMS846_CONFIG:
        TRAPLOG_CLASS = OMS846_TRAPLOG_CLASS;
        ENTERPRISE    = OMS846_ENTERPRISE;
        TRAP_OIDS     = OMS846_TRAP_OIDS;
        ATTLIST       = OMS846_ATTS;
        return;
    default:
        break;
    }
  }

  public long getLastSequenceNumber(OID oid){
    if(cat.isDebugEnabled())cat.debug("getLastSequenceNumber("+ oid+ " )");

    //decide which configuration is relevant...
    switchConfig(OMS846_CONFIG);
    return super.getLastSequenceNumber();
  }

  @Override
  public long getLastSequenceNumber(){
    return getLastSequenceNumber(new OID("eqroot"));
  }

  @Override
  public Notification refetchAlarm(long seqNr){
    return refetchAlarm(seqNr, new OID("eqroot"));
  }

  public Notification refetchAlarm(long seqNr, OID oid){
    if(cat.isDebugEnabled())cat.debug("refetchAlarm( "+ seqNr + ", " + oid + " )");

    //decide which configuration is relevant...
    switchConfig(OMS846_CONFIG);
    return super.refetchAlarm(seqNr);
  }

  public Object get(MOID      moid,
                     String    attribute,
                     MappingEntry nativeBinding,
                     boolean   discardUnavailable,
                     SnmpAdapter  snmpAdapter)
  {
    // Ignores all its arguments and returns a fresh instance whose settings are still null.
    return new OMS846_1_1_TrapRefetch();
  }

  public String[] getTrapLogAttributes(){
    return ATTLIST;
  }

  public String getTrapLogClass(){
    return TRAPLOG_CLASS;
  }

  public String getTrapEnterprise(){
    return ENTERPRISE;
  }

  public String[] getTrapOids(){
    return TRAP_OIDS;
  }

}
