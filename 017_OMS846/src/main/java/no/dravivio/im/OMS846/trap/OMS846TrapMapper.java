/*
 * Maps OMS846 SNMP traps into notifications. mapEvent turns specific trap type 4 into a device
 * status notification carrying two LED flags and a native name, and passes every other type to the
 * base class. For alarms, resolveSource builds the source MOID from the bean's base OID plus slot,
 * port, DCC or CBKLM values taken from the trap, with special port numbering for LANX.
 * setDefinedAggregation uses the static portAggregation table to attach channel and path alarms to
 * their enclosing port object, and setLocation and createAlarm adjust the alarm location for LANX
 * and power module sources. Constants, base OIDs and trap-derived numbers are all read through the
 * inherited dataHolder.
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

public class OMS846TrapMapper extends AbstractTrapMapper {
  private static final String POWER_MODULE = "no.dravivio.im.AXXEDGE.device.Power";
  private static final String LOCATION = "Location";
  /**
   * Keyed by the full source class name, with the port class that becomes the defined aggregation
   * as the value. It is filled once by the static block below and only read afterwards. Source
   * classes that are not listed fall back to the base class aggregation.
   */
  private static Map portAggregation = new HashMap();
  static {
    String pkgsEdge = "no.dravivio.im.AXXEDGE.";
    portAggregation.put(pkgsEdge + "sdh.MSP", pkgsEdge + "sdh.SDHPort");
    portAggregation.put(pkgsEdge + "ethernet.WANVC12Channel", pkgsEdge + "ethernet.LANX");
    portAggregation.put(pkgsEdge + "ethernet.WANVC3Channel", pkgsEdge + "ethernet.LANX");
    portAggregation.put(pkgsEdge + "ethernet.WANVC4Channel", pkgsEdge + "ethernet.LANX");
    portAggregation.put(pkgsEdge + "pdh.E1", pkgsEdge + "pdh.PDHPort");
    portAggregation.put(pkgsEdge + "pdh.VC12", pkgsEdge + "pdh.PDHPort");
    portAggregation.put(pkgsEdge + "sdh.MS", pkgsEdge + "sdh.SDHPort");
    portAggregation.put(pkgsEdge + "sdh.RS", pkgsEdge + "sdh.SDHPort");
    portAggregation.put(pkgsEdge + "sdh.DCC", pkgsEdge + "sdh.SDHPort");
    portAggregation.put(pkgsEdge + "sdh.AU4", pkgsEdge + "sdh.SDHPort");
    portAggregation.put(pkgsEdge + "sdh.VC4", pkgsEdge + "sdh.SDHPort");
    portAggregation.put(pkgsEdge + "sdh.TU3", pkgsEdge + "sdh.SDHPort");
    portAggregation.put(pkgsEdge + "sdh.TU12", pkgsEdge + "sdh.SDHPort");
  }

  //CHANNELS

  protected static final String WANVC4_C = "no.dravivio.im.AXXEDGE.ethernet.WANVC4Channel";
  /**
   * Each class name and OID prefix pair is used by resolveCBKLMType. The prefix is followed by
   * "slot.port.cbklm", for example "vc4Channel:4.1." plus the CBKLM string.
   */
  protected static final String WANVC4_O = "vc4Channel:";

  protected static final String WANVC3_C = "no.dravivio.im.AXXEDGE.ethernet.WANVC3Channel";
  protected static final String WANVC3_O = "vc3Channel:";

  protected static final String WANVC12_C = "no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel";
  protected static final String WANVC12_O = "vc12Channel:";

  protected static final String SDHVC4_C = "no.dravivio.im.AXXEDGE.sdh.VC4";
  protected static final String SDHVC4_O = "vc4:";

  protected static final String PDHVC12_C = "no.dravivio.im.AXXEDGE.pdh.VC12";
  protected static final String PDHVC12_O = "vc12:";

  /** Creates a new OMS846TrapMapper. */
  public OMS846TrapMapper(String trapXML) {
    super(trapXML);
  }


  /**
   * Maps a snmp-trap into a DeviceStatusNotification if trap is of dsEvent-type, else call
   * super.mapEvent(trap, rid).
   */
  @Override
  protected Notification mapEvent(Trap trap, RID rid) {
    // Specific trap type 4 is the device status event; any other type goes to the base mapping.
    if (trap.getSpecificTrapType() == 4) {
      //DS_EVENT
      MOID source = dataHolder.getDefaultEventPoint(rid);
      String eqLedOid = dataHolder.getConstant("TRAP_DS_EQUIPMENT_LED");
      if (eqLedOid == null)
        cat.error("No value for constant TRAP_DS_EQUIPMENT_LED");
      String trLedOid = dataHolder.getConstant("TRAP_DS_TRAFFIC_LED");
      if (trLedOid == null)
        cat.error("No value for constant TRAP_DS_TRAFFIC_LED");
      String nnOid = dataHolder.getConstant("TRAP_DS_NATIVE_NAME");
      if (nnOid == null)
        cat.error("No value for constant TRAP_DS_NATIVE_NAME");

      // Both LEDs default to on. Because both reads share one try block, a failure on the first
      // read leaves both flags true, while a failure on the second keeps the first result. Only
      // the integer 2 counts as on.
      boolean eqLedOn = true, trLedOn = true;
      try {
        eqLedOn = ((Integer) trap.getVariableValue(eqLedOid)).intValue() == 2;
        trLedOn = ((Integer) trap.getVariableValue(trLedOid)).intValue() == 2;
      } catch (Exception ex) {
        cat.error("Unable to resolve ledStatus.", ex);
      }

      // If the native name cannot be read it stays null, and null is still added as the
      // "NativeName" info.
      String nnValue = null;
      try {
        nnValue = (String) trap.getVariableValue(nnOid);
      } catch (Exception ex) {
        cat.error("Unable to resolve Native Name.", ex);
      }
      DeviceStatusNotification dsn = new DeviceStatusNotification(source, seqNrGenerator.getSequnceNumber());
      dsn.addInfo("Equip", new Boolean(eqLedOn));
      dsn.addInfo("Traffic", new Boolean(trLedOn));
      dsn.addInfo("NativeName", nnValue);
      // The EMS timestamp is the local clock in milliseconds, while the NE timestamp comes from
      // the trap itself.
      dsn.setEmsTimeStamp(Calendar.getInstance().getTime().getTime());
      dsn.setNeTimeStamp(trap.getTimeStamp().getTime());
      dsn.setMeMoid(dataHolder.getRootMoid(rid));

      return dsn;
    } else
      return super.mapEvent(trap, rid);
  }

  /**
   * Add support for the following types: dcc cbklm
   */
  protected MOID resolveSource(String refBean, Trap trap, RID rid) {
    // The OID type that dataHolder reports for the bean decides which index is appended to the
    // base OID. Every failure path logs an error and ends in the final return null.
    String oid = dataHolder.getBaseOid(refBean);

    int slotNr, portNr;
    switch (dataHolder.getOidType(refBean)) {
      case 1 : // eqroot
        return new MOID(refBean, oid, rid);
      case 2 : // slot
        slotNr = dataHolder.getSlotNumber(trap);
        // A slot number of 0 is treated as missing, and the case falls through to return null.
        if (slotNr == 0) {
          cat.error("OID_TYPE was slot_type, but slotNr returned 0. (" + dataHolder.getMappingKey(trap) + ")");
        } else {
          return new MOID(refBean, oid + slotNr, rid);
        }
        break;
      case 3 : // port
        portNr = dataHolder.getPortNumber(trap);
        if (portNr == 0) {
          cat.error("OID_TYPE was port_type, but portNr returned 0. (" + dataHolder.getMappingKey(trap) + ")");
        } else {
          return new MOID(refBean, oid + portNr, rid);
        }
        break;
      case 4 : // slot.port
        slotNr = dataHolder.getSlotNumber(trap);
        portNr = dataHolder.getPortNumber(trap);
        if (slotNr != 0 && portNr != 0) {
          String key = dataHolder.getMappingKey(trap);
          // For keys starting "38:" on a LANX bean, port 2 becomes 1 and any other port loses 4.
          // For example, slot 3 port 6 gives base OID plus "3.2".
          if (key.startsWith("38:") && refBean.endsWith("ethernet.LANX")) {
            portNr = (portNr == 2 ? portNr - 1 : portNr - 4);
          }
          return new MOID(refBean, oid + slotNr + "." + portNr, rid);
        } else {
          cat.error("OID_TYPE was slot_port_type, but got values slot=" + slotNr + ",port=" + portNr + " (" + dataHolder.getMappingKey(trap)
              + ")");
        }
        break;
      case 5 : // cbklm
        return resolveCBKLMType(refBean, trap, rid, oid);
      // Keys "12:" and "24:" give "dccR:slot.port.1", and keys "13:" and "25:" give
      // "dccM:slot.port.2". The base OID is not used here, and slot and port are not checked for
      // zero. Any other key logs an error and yields null.
      case 6 : // dcc
        slotNr = dataHolder.getSlotNumber(trap);
        portNr = dataHolder.getPortNumber(trap);
        String oidStr = null;
        String key = dataHolder.getMappingKey(trap);
        if (key.startsWith("12:"))
          oidStr = "dccR:" + slotNr + "." + portNr + ".1";
        if (key.startsWith("13:"))
          oidStr = "dccM:" + slotNr + "." + portNr + ".2";
        if (key.startsWith("24:"))
          oidStr = "dccR:" + slotNr + "." + portNr + ".1";
        if (key.startsWith("25:"))
          oidStr = "dccM:" + slotNr + "." + portNr + ".2";
        if (oidStr == null) {
          cat.error("OID_TYPE was dcc, but was not able to resolve key : " + key);
        } else {
          return new MOID(refBean, oidStr, rid);
        }
    }
    return null;
  }

  @Override
  protected void setLocation(AlarmNotification an, Trap trap, RID rid) {
    // For LANX alarms, slot and port are read from MOID index positions 1 and 2 rather than from
    // the trap. The location therefore follows the port number that resolveSource may have
    // renumbered.
    if (an.getMOID().getClassname().endsWith("ethernet.LANX")) {
      //Special case: slot and port are taken from the LANX MOID index
      int slot = MOIDUtil.parseIntIndexAt(an.getMOID(), 1);
      int port = MOIDUtil.parseIntIndexAt(an.getMOID(), 2);
      an.setLocation(new AlarmLocation(slot, port, null));
    } else
      super.setLocation(an, trap, rid);
  }

  @Override
  protected void setDefinedAggregation(AlarmNotification an, Trap trap, RID rid) {
    //Create a port moid for the source class (e.g. PDHPort instead of the VC12).
    int slot = dataHolder.getSlotNumber(trap);
    int port = dataHolder.getPortNumber(trap);
    MOID source = (MOID) an.getSource();
    String aggCl = (String) portAggregation.get(source.getClassname());
    if (aggCl == null) {
      // Call super class
      super.setDefinedAggregation(an, trap, rid);
    } else {
      // This renumbering applies to every LANX aggregation regardless of mapping key. For example,
      // port 2 gives 1 and port 7 gives 3.
      if (aggCl.endsWith("ethernet.LANX")) {
        //Special case: LANX port numbering
        port = (port == 2 ? 1 : port - 4);
      }
      String oid = dataHolder.getBaseOid(aggCl);
      // The aggregation OID is the port class base OID followed by "slot.port", for example base
      // plus "3.1".
      oid = oid + slot + "." + port;
      MOID portAgg = new MOID(aggCl, oid, rid);
      an.setDefinedAggregation(portAgg);
    }
  }

  /**
   * Resolves the source MOID for the cbklm oid type, choosing the channel or path class from the
   * alarm point of the trap.
   */
  public MOID resolveCBKLMType(String refBean, Trap trap, RID rid, String oid) {
    // Returns null and logs an error unless slot and port are non-zero and getCBKLM returned a
    // defined value.
    int slotNr = dataHolder.getSlotNumber(trap);
    int portNr = dataHolder.getPortNumber(trap);
    String cbklm = getCBKLM(trap);

    if (slotNr != 0 && portNr != 0 && cbklm != null) {
      {
        // The trap's alarm point value chooses the class: 16, 18 and 20 return a path or channel
        // MOID directly, and 42 only changes the fallback refBean and oid.
        Integer tp = (Integer) trap.getVariableValue(dataHolder.getConstant("TRAP_ALARM_POINT"));
        // With no '0' in the CBKLM string the fallback becomes the WAN VC12 channel, and with the
        // first '0' at index 6 it becomes the WAN VC3 channel. For example, "1.2.3.4.5" selects
        // VC12 and "1.2.3.0.0" selects VC3. Any other position keeps the passed bean and OID.
        if (tp.intValue() == 42) {
          int firstZero = cbklm.indexOf("0");
          if (firstZero < 0)
            firstZero = -1;
          switch (firstZero) {
            case -1 :
              refBean = WANVC12_C;
              oid = WANVC12_O;
              break;
            case 6 :
              refBean = WANVC3_C;
              oid = WANVC3_O;
              break;
          }
        }
        // Slot 4 gives a WAN VC12 channel and other slots give a PDH VC12. For example, slot 4,
        // port 1 and CBKLM "1.1.1.1.1" give "vc12Channel:4.1.1.1.1.1.1".
        if (tp.intValue() == 20) { // VC12 Path
          String index = String.valueOf(slotNr) + "." + String.valueOf(portNr) + "." + cbklm;
          String baseOid = PDHVC12_O + index;
          MOID baseMOID = new MOID(PDHVC12_C, baseOid, rid);
          if (slotNr == 4) { // WAN slot
            baseOid = WANVC12_O + index;
            MOID topMOID = new MOID(WANVC12_C, baseOid, rid);
            return topMOID;
          } else {
            return baseMOID;
          }
        }
        // A VC3 path always maps to the WAN VC3 channel, whatever the slot.
        if (tp.intValue() == 18) { // VC3 Path
          String index = String.valueOf(slotNr) + "." + String.valueOf(portNr) + "." + cbklm;
          String baseOid = WANVC3_O + index;
          MOID baseMOID = new MOID(WANVC3_C, baseOid, rid);
          return baseMOID;
        }
        // A VC4 path follows the same slot rule as VC12: slot 4 gives the WAN VC4 channel, and
        // other slots give the SDH VC4.
        if (tp.intValue() == 16) { // VC4 Path
          String index = String.valueOf(slotNr) + "." + String.valueOf(portNr) + "." + cbklm;
          String baseOid = SDHVC4_O + index;
          MOID baseMOID = new MOID(SDHVC4_C, baseOid, rid);
          if (slotNr == 4) { // WAN slot
            baseOid = WANVC4_O + index;
            MOID topMOID = new MOID(WANVC4_C, baseOid, rid);
            return topMOID;
          } else {
            return baseMOID;
          }
        }
      }
      // This is the fallback for other alarm points, and for alarm point 42 after the bean and OID
      // may have been swapped: OID plus "slot.port.cbklm".
      return new MOID(refBean, oid + slotNr + "." + portNr + "." + cbklm, rid);
    } else {
      cat.error("OID_TYPE was cbklm, but got values: " + oid + slotNr + "." + portNr + "." + cbklm + " (" + dataHolder.getMappingKey(trap)
          + ")");
      return null;
    }
  }

  /**
   * Returns the CBKLM variable as text, or null when the variable is absent or equals "0.0.0.0.0".
   */
  public String getCBKLM(Trap trap) {
    Object value = trap.getVariableValue("oms846TrapAlarmCBKLM");
    if (value == null) {
      return null;
    }
    String strValue = value.toString();
    if (strValue.equals("0.0.0.0.0")) { // no defined value
      return null;
    } else {
      return strValue;
    }
  }

  @Override
  protected AlarmNotification createAlarm(Trap trap, RID rid, MOID theSource, String almId) {
    AlarmNotification an = super.createAlarm(trap, rid, theSource, almId);
    // For power module sources, the location is replaced with one that keeps only the slot and
    // prints as "PWR" plus the slot, so slot 2 shows as "PWR2". This relies on the base alarm
    // storing an AlarmLocation under "Location".
    if (theSource.getClassname().equals(POWER_MODULE)) {
      AlarmLocation oldLocation = (AlarmLocation) an.get(LOCATION);
      int slot = oldLocation.getSlot();

      // Override the method AlarmLocation toString, to Print out something more informative
      AlarmLocation newLocation = new AlarmLocation(Integer.valueOf(slot), null, null) {

        private static final long serialVersionUID = 1L;

        @Override
        public String toString() {
          int slot = this.getSlot();
          return "PWR" + slot;
        }

      };

      an.setLocation(newLocation);

    }

    return an;
  }
}
