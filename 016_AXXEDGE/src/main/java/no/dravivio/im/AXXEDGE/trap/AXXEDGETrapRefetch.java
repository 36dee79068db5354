/*
 * Fetches lost alarms and sequence numbers again from the trap log of an AXXEDGE device or of an
 * AXX10/AXX11 remote module, reusing the TrapRefetch superclass logic. Each public entry point
 * that takes an OID first calls switchConfig, which points four instance fields at either the edge
 * or the AXX10 set of enterprise OID, trap-log class, trap OIDs and attribute names. The getters
 * then return whichever set was selected last. The fields are null until one of those entry points
 * has run with a known OID, and an unknown OID leaves the earlier selection unchanged.
 */
package no.dravivio.im.AXXEDGE.trap;

import no.dravivio.il.snmp.MappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.trapsync.TrapRefetch;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OID;
import no.dravivio.mgt.notification.Notification;

public class AXXEDGETrapRefetch extends TrapRefetch {

  //Constants
  private static final int AXXEDGE_CONFIG = 1;
  /**
   * Selector values understood by switchConfig; any other value changes nothing.
   */
  private static final int AXX10_CONFIG  = 2;

  // Private variables
  private String TRAPLOG_CLASS = null;
  /**
   * These four fields hold the active configuration and are shared by every later call on this
   * instance, so the last switchConfig wins.
   */
  private String ENTERPRISE = null;
  private String ATTLIST[] = null;
  private String TRAP_OIDS[] = null;

  private String EDGE_ENTERPRISE =  "1.3.6.1.4.1.7546.1.4.1.2.11.1";
  private String EDGE_TRAPLOG_CLASS = "no.dravivio.im.AXXEDGE.trap.TrapLog";
  private String EDGE_TRAP_OIDS[] =   {"axxEdgeTrapAlarmTrapNumber",
                                       "axxEdgeTrapAlarmMoClass",
                                       "axxEdgeTrapAlarmSlotNumber",
                                       "axxEdgeTrapAlarmPortNumber",
                                       "axxEdgeTrapAlarmCBKLM",
                                       "axxEdgeTrapAlarmAlarmId",
                                       "axxEdgeTrapAlarmSeverity",
                                       "axxEdgeTrapAlarmDescription",
                                       "axxEdgeTrapAlarmTimeStamp",
                                       "sysName"};
  /**
   * Has the same length as EDGE_TRAP_OIDS, ten entries each; the AXX10 lists below both have
   * eleven.
   */
  private String EDGE_ATTS[] = {"TrapNumber",
                                "MoClass",
                                "SlotNumber",
                                "PortNumber",
                                "Cbklm",
                                "AlarmId",
                                "Severity",
                                "Description",
                                "TimeStamp",
                                "AlarmType"};

  private String AXX10_ENTERPRISE =  "1.3.6.1.4.1.7546.1.6.1.9.1";
  private String AXX10_TRAPLOG_CLASS = "no.dravivio.im.AXX10.trap.TrapLog";
  /**
   * Differs from the edge list in carrying both the AxxEdge slot and port and a separate AXX10
   * port number.
   */
  private String AXX10_TRAP_OIDS[] =   {"axx10TrapAlarmTrapNumber",
                                        "axx10TrapAlarmMoClass",
                                        "axx10TrapAlarmAxxEdgeSlotNumber",
                                        "axx10TrapAlarmAxxEdgePortNumber",
                                        "axx10TrapAlarmPortNumber",
                                        "axx10TrapAlarmCBKLM",
                                        "axx10TrapAlarmAlarmId",
                                        "axx10TrapAlarmSeverity",
                                        "axx10TrapAlarmDescription",
                                        "axx10TrapAlarmTimeStamp",
                                        "sysName"};
  private String AXX10_ATTS[] = {"TrapNumber",
                                 "MoClass",
                                 "EdgeSlotNumber",
                                 "EdgePortNumber",
                                 "PortNumber",
                                 "Cbklm",
                                 "AlarmId",
                                 "Severity",
                                 "Description",
                                 "TimeStamp",
                                 "AlarmType"};


  // Private methods
  private void switchConfig(int newConfig) {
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
    }
  }

  /**
   * Recognises "axxedge", "axxedge_1_1" and "eqroot" as edge, and "remModule", "axx10" and "axx11"
   * as AXX10. Any other OID is logged and gives -1 without calling the superclass.
   */
  public long getLastSequenceNumber(OID oid) {
    if (cat.isDebugEnabled())
      cat.debug("getLastSequenceNumber(" + oid + " )");

      //checks if given oid is "axxedge", "eqroot" or "axxedge_1_1"
      if(oid.equals(new OID("axxedge")) || oid.equals(new OID("axxedge_1_1")) || oid.equals(new OID("eqroot"))){
         switchConfig(AXXEDGE_CONFIG);
      }
      //checks if given oid is "remModule", "axx10" or "axx11"
      else if(oid.equals(new OID("remModule")) || oid.equals(new OID("axx10")) || oid.equals(new OID("axx11"))){
         switchConfig(AXX10_CONFIG);
      }else{
	      cat.error("TrapRefetch is not implemented for AXXEDGE/" + oid);
	    	return -1;
      }

    //calls method getLastSequenceNumber() in TrapRefetch class
    return super.getLastSequenceNumber();
  }

  /**
   * With no OID given, the edge configuration is used by way of "eqroot".
   */
  public long getLastSequenceNumber(){
    return getLastSequenceNumber(new OID("eqroot"));
  }

  public Notification refetchAlarm(long seqNr) {
    return refetchAlarm(seqNr, new OID("eqroot"));
  }

  /**
   * Selects the configuration with the same OID rules as getLastSequenceNumber(OID), but returns
   * null for an unknown OID.
   */
  public Notification refetchAlarm(long seqNr, OID oid){
		if (cat.isDebugEnabled())
			cat.debug("refetchAlarm( " + seqNr + ", " + oid + " )");
      
      //checks if given oid is "axxedge", "eqroot" or "axxedge_1_1"
      if(oid.equals(new OID("axxedge")) || oid.equals(new OID("axxedge_1_1")) || oid.equals(new OID("eqroot"))){
          switchConfig(AXXEDGE_CONFIG);
      }
      //checks if given oid is "remModule", "axx10" or "axx11"
      else if(oid.equals(new OID("remModule")) || oid.equals(new OID("axx10")) || oid.equals(new OID("axx11"))){
  		    switchConfig(AXX10_CONFIG);
      }
      else{
		    cat.error("TrapRefetch is not implemented for AXXEDGE/" + oid);
	    	return null;
      }

      return super.refetchAlarm(seqNr);
  }


  /**
   * Ignores all its arguments and returns a fresh instance with no configuration selected yet.
   */
  public Object get(MOID moid, String attribute, MappingEntry entry, boolean supressError, SnmpAdapter adapter){
     return new AXXEDGETrapRefetch();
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
