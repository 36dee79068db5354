/*
 * Turns SNMP traps from an OMS846 1.1 element into management notifications. mapEvent handles
 * specific trap type 4 itself as a device status report and passes every other trap to the
 * superclass. The remaining methods shape alarms. resolveSource and resolveCBKLMType build the
 * source MOID by appending slot, port and CBKLM indices from the trap to a base OID chosen by the
 * bean's OID type, with special cases for Ethernet LANX ports, DCC channels and channels on slot
 * 4. The static portAggregation table, shared by all instances, names the port class that an
 * alarm's source is aggregated under.
 */
package no.dravivio.im.OMS846.trap;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.il.snmp.AbstractTrapMapper;
import no.dravivio.il.snmp.Trap;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AlarmLocation;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.DeviceStatusNotification;
import no.dravivio.mgt.notification.Notification;

/**
 * Trap mapper for OMS846 1.1
 */
public class OMS846_1_1_TrapMapper  extends AbstractTrapMapper
{

  /**
   * Source class whose alarms get a "PWR" location in createAlarm.
   */
  private static final String POWER_MODULE = "no.dravivio.im.AXXEDGE.device.Power";
  /**
   * Key under which the superclass-built alarm holds its AlarmLocation, read in createAlarm.
   */
  private static final String LOCATION = "Location";
  /** The aggregation map. */
  private static Map portAggregation = new HashMap();
  
  /**
   * Each _C class name pairs with the _O OID prefix below it, and resolveCBKLMType appends
   * "slot.port.cbklm" to the prefix: WANVC4_O with slot 4, port 2 and cbklm "1.0.0.0.0" gives
   * "vc4Channel:4.2.1.0.0".
   */
  protected static final String WANVC4_C = "no.dravivio.im.AXXEDGE.ethernet.WANVC4Channel";
  protected static final String WANVC4_O = "vc4Channel:";
  protected static final String WANVC3_C = "no.dravivio.im.AXXEDGE.ethernet.WANVC3Channel";
  protected static final String WANVC3_O = "vc3Channel:";
  protected static final String WANVC12_C = "no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel";
  protected static final String WANVC12_O = "vc12Channel:";
  protected static final String SDHVC4_C = "no.dravivio.im.AXXEDGE.sdh.VC4";
  protected static final String SDHVC4_O = "vc4:";
  protected static final String PDHVC12_C = "no.dravivio.im.AXXEDGE.pdh.VC12";
  protected static final String PDHVC12_O = "vc12:";


  static {
    // Keys are source class names and values are the port class used as the defined aggregation;
    // classes absent from the map fall back to the superclass in setDefinedAggregation.
    String pkgsEdge = "no.dravivio.im.AXXEDGE.";
    portAggregation.put(pkgsEdge+"sdh.MSP", pkgsEdge+"sdh.SDHPort");
    portAggregation.put(pkgsEdge+"ethernet.WANVC12Channel", pkgsEdge+"ethernet.LANX");
    portAggregation.put(pkgsEdge+"ethernet.WANVC3Channel", pkgsEdge+"ethernet.LANX");
    portAggregation.put(pkgsEdge+"ethernet.WANVC4Channel", pkgsEdge+"ethernet.LANX");
    portAggregation.put(pkgsEdge+"pdh.E1", pkgsEdge+"pdh.PDHPort");
    portAggregation.put(pkgsEdge+"pdh.VC12", pkgsEdge+"pdh.PDHPort");
    portAggregation.put(pkgsEdge+"sdh.MS", pkgsEdge+"sdh.SDHPort");
    portAggregation.put(pkgsEdge+"sdh.RS", pkgsEdge+"sdh.SDHPort");
    portAggregation.put(pkgsEdge+"sdh.DCC", pkgsEdge+"sdh.SDHPort");
    portAggregation.put(pkgsEdge+"sdh.AU4", pkgsEdge+"sdh.SDHPort");
    portAggregation.put(pkgsEdge+"sdh.VC4", pkgsEdge+"sdh.SDHPort");
    portAggregation.put(pkgsEdge+"sdh.TU3", pkgsEdge+"sdh.SDHPort");
    portAggregation.put(pkgsEdge+"sdh.TU12", pkgsEdge+"sdh.SDHPort");
  }


  public OMS846_1_1_TrapMapper(String trapXML) {
    super(trapXML);
  }

  /**
   * Intercepts Notification creation. If the specific trap type is 4 a
   * <code>DeviceStatusNotification</code> is made. In other cases the
   * mapping is left to the superclass.
   *
   * @param trap The Trap
   * @param rid RID of the Network Element
   * @return The Notification
   */
  @Override
  protected Notification mapEvent(Trap trap, RID rid) {

    int specificCode = trap.getSpecificTrapType();

    if(specificCode==4){

      // The device status is attributed to the element's default event point rather than to a
      // component.
      MOID source = dataHolder.getDefaultEventPoint(rid);

      // A missing constant is only logged, and mapping goes on regardless.
      String eqLedOid = dataHolder.getConstant("TRAP_DS_EQUIPMENT_LED");
      if (eqLedOid==null) {
        cat.error("No value for constant TRAP_DS_EQUIPMENT_LED");
      }
      String trLedOid = dataHolder.getConstant("TRAP_DS_TRAFFIC_LED");
      if (trLedOid==null) {
        cat.error("No value for constant TRAP_DS_TRAFFIC_LED");
      }
      String nnOid = dataHolder.getConstant("TRAP_DS_NATIVE_NAME");
      if (nnOid==null) {
        cat.error("No value for constant TRAP_DS_NATIVE_NAME");
      }
      // Both LEDs default to on, and a LED counts as on only when its variable equals 2; both
      // reads share one try, so if the equipment LED read or cast fails, the traffic LED is never
      // read and stays true.
      boolean eqLedOn = true;
      boolean trLedOn = true;
      try{
        eqLedOn =
          ((Integer)trap.getVariableValue(eqLedOid)).intValue()==2;
        trLedOn =
          ((Integer)trap.getVariableValue(trLedOid)).intValue()==2;
      }catch(Exception ex){
        cat.error("Unable to resolve ledStatus.", ex);
      }
      // Stays null when the native name can't be read, and is then added to the notification as
      // null.
      String nnValue = null;
      try{
        nnValue=(String) trap.getVariableValue(nnOid);
      }catch(Exception ex){
        cat.error("Unable to resolve Native Name.", ex);
      }

      DeviceStatusNotification dsn = new DeviceStatusNotification(source, seqNrGenerator.getSequnceNumber());
      dsn.addInfo("Equip", new Boolean(eqLedOn));
      dsn.addInfo("Traffic", new Boolean(trLedOn));
      dsn.addInfo("NativeName", nnValue);

      // The EMS time is the wall clock at mapping, while the NE time comes from the trap.
      dsn.setEmsTimeStamp(java.util.Calendar.getInstance().getTime().getTime());
      dsn.setNeTimeStamp(trap.getTimeStamp().getTime());
      dsn.setMeMoid(dataHolder.getRootMoid(rid));
      return dsn;
    }
    return super.mapEvent(trap, rid);
  }

  /**
   * Resolves the alarm source MOID according to the OID type of the bean.
   *
   * @param refBean class name of the referenced bean
   * @param trap the trap
   * @param rid RID of the Network Element
   * @return the source MOID, or null if it could not be resolved
   */
  protected MOID resolveSource(String refBean, Trap trap, RID rid) {

     // The base OID is the prefix onto which the indices below are appended; any OID type not
     // handled, and any case whose indices are invalid, ends in null.
     String oid=dataHolder.getBaseOid(refBean);
     int slotNr,portNr;

     switch (dataHolder.getOidType(refBean)) {
       case 1:
         return new MOID(refBean,oid,rid);

       case 2:
         // Slot 0 means no usable slot; otherwise base "x:" with slot 3 gives "x:3".
         slotNr=dataHolder.getSlotNumber(trap);
         if (slotNr==0) {
           cat.error("OID_TYPE was slot_type, but slotNr returned 0. ("+dataHolder.getMappingKey(trap)+")");
         }
         else {
           return new MOID(refBean,oid+slotNr,rid);
         }
         break;

       case 3:
         portNr=dataHolder.getPortNumber(trap);
         if (portNr==0) {
           cat.error("OID_TYPE was port_type, but portNr returned 0. ("+dataHolder.getMappingKey(trap)+")");
         }
         else {
           return new MOID(refBean,oid+portNr,rid);
         }
         break;

       case 4:
         slotNr=dataHolder.getSlotNumber(trap);
         portNr=dataHolder.getPortNumber(trap);
         if (slotNr==0 || portNr==0) {
           cat.error("OID_TYPE was slot_port_type, but got values slot="+
                     slotNr+",port="+portNr+" ("+dataHolder.getMappingKey(trap)+")");
         }
         else {
           String key = dataHolder.getMappingKey(trap);
           // The port is remapped only for mapping keys starting with "38:" and LANX beans: port 2
           // becomes 1 and any other port drops by 4, so slot 3 port 6 gives index "3.2".
           if (key.startsWith("38:") && refBean.endsWith("ethernet.LANX")) {
             //map the trap port number onto the LANX port index
             portNr = (portNr == 2) ? portNr -1 : portNr -4 ;
           } 
           return new MOID(refBean,oid+slotNr+"."+portNr,rid);
         }
         break;

       case 5:
         return resolveCBKLMType(refBean, trap, rid, oid);

       case 6:
         // Slot and port are not checked for zero here; the mapping key alone picks the DCC form.
         slotNr=dataHolder.getSlotNumber(trap);
         portNr=dataHolder.getPortNumber(trap);
         String oidStr = null;
         String key = dataHolder.getMappingKey(trap);
         // Keys 12: and 24: give a dccR OID ending in .1, and keys 13: and 25: give a dccM OID
         // ending in .2; slot 2 port 1 under a "13:" key gives "dccM:2.1.2". The class's base OID
         // is not used.
         if (key.startsWith("12:")) {
           oidStr = "dccR:"+slotNr+"."+portNr+".1";
         }
         if (key.startsWith("13:")) {
           oidStr = "dccM:"+slotNr+"."+portNr+".2";
         }
         if (key.startsWith("24:")) {
           oidStr = "dccR:"+slotNr+"."+portNr+".1";
         }
         if (key.startsWith("25:")) {
           oidStr = "dccM:"+slotNr+"."+portNr+".2";
         }
         if (oidStr==null) {
           cat.error("OID_TYPE was dcc, but was not able to resolve key : "+key);
         }
         else {
           return new MOID(refBean,oidStr,rid);
         }
         break;
   
     }

     return null;
   }
   
  @Override
  protected void setLocation(AlarmNotification an, Trap trap, RID rid) {
    // LANX alarms take slot and port from indices 1 and 2 of the alarm's MOID, so the location
    // follows the MOID's own indices rather than the raw trap values.
    if (an.getMOID().getClassname().endsWith("ethernet.LANX")) {
      int slot = MOIDUtil.parseIntIndexAt(an.getMOID(), 1);
      int port = MOIDUtil.parseIntIndexAt(an.getMOID(), 2);
      an.setLocation(new AlarmLocation(slot,port,null));
    }
    else {
      super.setLocation(an, trap, rid);
    }
    
  }

    @Override
  protected void setDefinedAggregation(AlarmNotification an, Trap trap, RID rid) {

    int slot = dataHolder.getSlotNumber(trap);
    int port = dataHolder.getPortNumber(trap);
    MOID source = (MOID)an.getSource();
    // The aggregation class is looked up by the source's class name: an sdh.VC4 source on slot 1
    // port 2 aggregates under sdh.SDHPort with its base OID plus "1.2".
    String aggCl = (String) portAggregation.get(source.getClassname());
    if (aggCl == null) {
      super.setDefinedAggregation(an, trap, rid);
    }
    else {
      // Slot and port come from the trap, not from the source MOID. The LANX port remap matches
      // resolveSource's (2 becomes 1, others drop by 4), but here it applies to every source
      // mapped to LANX, whatever the mapping key.
      if (aggCl.endsWith("ethernet.LANX")) {
           port = (port == 2) ? 1 : port -4;    
      } 
      
      String oid = dataHolder.getBaseOid(aggCl);
      oid += slot + "." + port;
      MOID portAgg = new MOID(aggCl, oid, rid);      
      an.setDefinedAggregation(portAgg); 
    }
  }
  
  /** Resolves the source MOID from slot, port and cbklm value of the trap. */
  public MOID resolveCBKLMType(String refBean, Trap trap, RID rid, String oid) {
   // Slot, port and a non-null CBKLM are all required; if any is missing, the error is logged and
   // null is returned.
   int slotNr = dataHolder.getSlotNumber(trap);
   int portNr = dataHolder.getPortNumber(trap);
   String cbklm = getCBKLM(trap);

   if (slotNr==0 || portNr==0 || cbklm ==null) {
     cat.error("OID_TYPE was cbklm, but got values: "+
               oid+slotNr+"."+portNr+"."+cbklm+" ("+dataHolder.getMappingKey(trap)+")");
   }
   else {
       // The alarm point value picks the bean. 0x2A may swap to a WAN VC12 or VC3 channel and then
       // falls through to the generic MOID. 0x14, 0x12 and 0x10 return their own MOIDs at once,
       // and any other value keeps refBean and its base OID.
       Integer tp = (Integer) trap.getVariableValue(dataHolder.getConstant("TRAP_ALARM_POINT"));
       if (tp.intValue() == 0x2A) {
         //bean is chosen by the position of the first "0" in the cbklm value
         int firstZero = cbklm.indexOf("0");
         if (firstZero < 0) {
           firstZero = -1;
         }        
         switch (firstZero) {
           case -1:
             refBean = WANVC12_C;
             oid = WANVC12_O;
             break;
           case 6:
             refBean = WANVC3_C;
             oid = WANVC3_O;
             break;
           default:
             break;
         }
       }

       if (tp.intValue() == 0x14) {        
         //Alarm is reported at PDH VC12 level, or at VC12Channel level on slot 4
         String index = String.valueOf(slotNr)+"."+String.valueOf(portNr)+"."+cbklm;
         String baseOid = PDHVC12_O+index;
         MOID baseMOID = new MOID(PDHVC12_C, baseOid, rid);
         // Slot 4 turns the PDH VC12 into a WAN VC12 channel with the same index, and the PDH MOID
         // built above is discarded.
         if (slotNr == 4) {
           baseOid = WANVC12_O+index;
           return  new MOID(WANVC12_C, baseOid, rid);
         }
         return baseMOID;
       }

       if (tp.intValue() == 0x12) {
           //Alarm is reported at VC3Channel level 
           String index = String.valueOf(slotNr)+"."+String.valueOf(portNr)+"."+cbklm;
           String baseOid = WANVC3_O+index;
           MOID baseMOID = new MOID(WANVC3_C, baseOid, rid);
           return baseMOID;
       }

       if (tp.intValue() == 0x10) {
         //Alarm is reported at SDH VC4 level, or at VC4Channel level on slot 4
         String index = String.valueOf(slotNr)+"."+String.valueOf(portNr)+"."+cbklm;
         String baseOid = SDHVC4_O+index;
         MOID baseMOID = new MOID(SDHVC4_C, baseOid, rid);
         // Slot 4 turns the SDH VC4 into a WAN VC4 channel with the same index.
         if (slotNr == 4) {
           baseOid = WANVC4_O+index;
           return  new MOID(WANVC4_C, baseOid, rid);
         }
         return baseMOID;
       }

     // Generic form is the base OID plus slot.port.cbklm: "x:" with slot 1, port 3 and cbklm
     // "2.1.1.0.0" gives "x:1.3.2.1.1.0.0".
     return new MOID(refBean,oid+slotNr+"."+portNr+"."+cbklm,rid);
   }
   return null;
 }

 // getCBKLM returns the "."-separated cbklm-value. If alarm is defined on SDH
 // level, the cbklm-value "0.0.0.0.0" is mapped to null.
 // If the returned value is null, no usable cbklm-value is set in the trap.
 public String getCBKLM(Trap trap){
   Object value=trap.getVariableValue("oms846TrapAlarmCBKLM");
   if (value==null) {
     return null;
   }
   String strValue = value.toString();
   if (strValue.equals("0.0.0.0.0")) {
     return null;
   }
   return strValue;
 }
 
 /** Gives power module alarms a "PWR" location. */
 @Override
 protected AlarmNotification createAlarm(Trap trap, RID rid, MOID theSource, String almId) {
   AlarmNotification an = super.createAlarm(trap, rid, theSource, almId);
   // Only power module sources are relabelled. The superclass must already have stored an
   // AlarmLocation under LOCATION; its slot is kept, while port and the third field become null.
   if(theSource.getClassname().equals(POWER_MODULE)){
     AlarmLocation oldLocation = (AlarmLocation) an.get(LOCATION);
     int slot = oldLocation.getSlot();
     AlarmLocation newLocation = new AlarmLocation(new Integer(slot), null, null) {

	private static final long serialVersionUID = 1L;
	
    @Override
    public String toString(){
      int slot = getSlot();
      // Slot 2 renders as "PWR2".
      return "PWR"+slot;
    }
   };
    an.setLocation(newLocation);
  }

 return an;
 }

}
