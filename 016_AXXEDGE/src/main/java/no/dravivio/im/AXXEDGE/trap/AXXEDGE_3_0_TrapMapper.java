/*
 * Turns SNMP traps from AXXEDGE equipment into notifications. Traps of specific type 4 become
 * DeviceStatusNotifications built from LED and native-name variables, and all other traps go to
 * AbstractTrapMapper. The overrides here build the source MOID from the class's OID type and the
 * trap's slot, port and CBKLM values. They send VC4, VC3 and VC12 alarms either to WAN channel
 * objects or to traffic-level objects, aggregate lower-order objects to their PDH, SDH or WAN
 * port, and relabel power-module alarm locations as PWRn. Constants, base OIDs and trap fields are
 * all read through the inherited dataHolder.
 */
package no.dravivio.im.AXXEDGE.trap;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.il.snmp.AbstractTrapMapper;
import no.dravivio.il.snmp.Trap;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AlarmLocation;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.DeviceStatusNotification;
import no.dravivio.mgt.notification.Notification;

public class AXXEDGE_3_0_TrapMapper extends AbstractTrapMapper {

	protected MBeanContainer container = (MBeanContainer) ServiceLocator.getInstance().lookup("MBeanContainer", true);

	/**
	 * Maps a lower-order class name to the port class used as an alarm's defined aggregation;
	 * filled once by the static block and only read afterwards.
	 */
	private static Map<String, String> portAggregation = new HashMap<String, String>();

	private static final String POWER_MODULE = "no.dravivio.im.AXXEDGE.device.Power";
	private static final String LOCATION = "Location";

	/**
	 * Each _C class name is paired with its _O OID prefix, the same pairs resolveCBKLMType writes
	 * out as literals.
	 */
	protected static final String WANVC4_C = "no.dravivio.im.AXXEDGE.ethernet.WANVC4Channel";
	protected static final String WANVC4_O = "vc4Channel:";
	protected static final String WANVC3_C = "no.dravivio.im.AXXEDGE.ethernet.WANVC3Channel";
	protected static final String WANVC3_O = "vc3Channel:";
	protected static final String WANVC12_C = "no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel";
	protected static final String WANVC12_O = "vc12Channel:";
	protected static final String SDHVC4_C = "no.dravivio.im.AXXEDGE.sdh.VC4";
	protected static final String SDHVC4_O = "vc4:";
	protected static final String PDHVC3_C = "no.dravivio.im.AXXEDGE.pdh.VC3";
	protected static final String PDHVC3_O = "vc3:";
	protected static final String PDHVC12_C = "no.dravivio.im.AXXEDGE.pdh.VC12";
	protected static final String PDHVC12_O = "vc12:";

	public AXXEDGE_3_0_TrapMapper(final String key) {
		super(key);
	}

	static {
		// E1, E3, VC3 and VC12 aggregate to PDHPort, the SDH layers to SDHPort, and the three WAN
		// VC channels to WANX.
		final String pkgs = "no.dravivio.im.AXXEDGE.";

		portAggregation.put(pkgs+"pdh.E1",     pkgs+"pdh.PDHPort");
		portAggregation.put(pkgs+"pdh.E3",     pkgs+"pdh.PDHPort");
		portAggregation.put(pkgs+"pdh.VC3",    pkgs+"pdh.PDHPort");
		portAggregation.put(pkgs+"pdh.VC12",   pkgs+"pdh.PDHPort");
		portAggregation.put(pkgs+"sdh.AU4",    pkgs+"sdh.SDHPort");
		portAggregation.put(pkgs+"sdh.MS",     pkgs+"sdh.SDHPort");
		portAggregation.put(pkgs+"sdh.MSP",    pkgs+"sdh.SDHPort");
		portAggregation.put(pkgs+"sdh.RS",     pkgs+"sdh.SDHPort");
		portAggregation.put(pkgs+"sdh.DCC",    pkgs+"sdh.SDHPort");
		portAggregation.put(pkgs+"sdh.TU3",    pkgs+"sdh.SDHPort");
		portAggregation.put(pkgs+"sdh.TU12",   pkgs+"sdh.SDHPort");
		portAggregation.put(pkgs+"sdh.VC4",    pkgs+"sdh.SDHPort");
        portAggregation.put(pkgs+"ethernet.WANVC12Channel",    pkgs+"ethernet.WANX");
        portAggregation.put(pkgs+"ethernet.WANVC3Channel",    pkgs+"ethernet.WANX");
        portAggregation.put(pkgs+"ethernet.WANVC4Channel",    pkgs+"ethernet.WANX");

	}

	/**
	 * Creates notifications out of a trap
	 * @param trap to create notification
	 */
	protected Notification mapEvent(final Trap trap, final RID deviceRid) {
		// Only this trap type is built here; every other type falls through to the superclass call
		// at the end.
		if(trap.getSpecificTrapType()==4) {
			// device state trap

			final MOID source = dataHolder.getDefaultEventPoint(deviceRid);

			// OIDs of device state variables
			String DS_EQUIPMENT_LED = dataHolder.getConstant("TRAP_DS_EQUIPMENT_LED");
			// A missing constant is only logged; the lookup below then fails and is caught,
			// leaving the default value.
			if(DS_EQUIPMENT_LED==null) {
				cat.error("No value for constant TRAP_DS_EQUIPMENT_LED");
			}
			String DS_TRAFFIC_LED = dataHolder.getConstant("TRAP_DS_TRAFFIC_LED");
			if(DS_TRAFFIC_LED==null) {
				cat.error("No value for constant TRAP_DS_TRAFFIC_LED");
			}
			String DS_NATIVE_NAME = dataHolder.getConstant("TRAP_DS_NATIVE_NAME");
			if(DS_NATIVE_NAME==null) {
				cat.error("No value for constant TRAP_DS_NATIVE_NAME");
			}

			boolean equipmentOn = true;			
			boolean trafficOn = true;

			// Both LEDs default to on, and a value of 2 means on while any other integer means
			// off. If the equipment value cannot be read, the traffic read is skipped as well, so
			// traffic stays on.
			try {
				Integer equipState = (Integer)trap.getVariableValue(DS_EQUIPMENT_LED);
				equipmentOn = (equipState.intValue() == 2);
				Integer trafficState = (Integer)trap.getVariableValue(DS_TRAFFIC_LED);
				trafficOn = (trafficState.intValue() == 2);
			}catch(final Exception e) {
				cat.error("Unable to resolve ledStatus.",e);			
			}

			String nativeName = null;
			try {
				// On failure nativeName stays null and is still added as info.
				nativeName = (String)trap.getVariableValue(DS_NATIVE_NAME);
			}catch(final Exception e) {
				cat.error("Unable to resolve Native Name.",e);			
			}

			final DeviceStatusNotification dsn =
				new DeviceStatusNotification(source,seqNrGenerator.getSequnceNumber());
			dsn.addInfo("Equip", new Boolean(equipmentOn));
			dsn.addInfo("Traffic", new Boolean(trafficOn));
			dsn.addInfo("NativeName", nativeName);
			
			// set timestamp
			dsn.setEmsTimeStamp(Calendar.getInstance().getTime().getTime());
			// The EMS time stamp is the local clock at mapping time, while the NE time stamp comes
			// from the trap itself.
			dsn.setNeTimeStamp(trap.getTimeStamp().getTime());
			dsn.setMeMoid(dataHolder.getRootMoid(deviceRid));

			return dsn;

		}
		return super.mapEvent(trap, deviceRid);
	}


	/**
	 * Builds the oid by appending to the class's base OID according to its OID type: 1 adds
	 * nothing, 2 the slot, 3 the port, 4 "slot.port", 5 the CBKLM path, and 6 a DCC oid. Null is
	 * returned when a needed number is 0 or the type is not 1 to 6.
	 */
	protected MOID resolveSource(String className, final Trap trap,
			final RID deviceRid) {

		String slotBase = dataHolder.getBaseOid(className);

		switch(dataHolder.getOidType(className)) {
		case 1:
			// server
			return new MOID(className, slotBase, deviceRid);

		case 2:
			// slot
			final int slotNr = dataHolder.getSlotNumber(trap);
			if(slotNr==0) {
				cat.error("OID_TYPE was slot_type, but slotNr returned 0. ("+dataHolder.getMappingKey(trap)+")");
				return null;
			}
			return new MOID(className, slotBase+slotNr, deviceRid);

		case 3:
			// port
			final int portNr = dataHolder.getPortNumber(trap);
			if(portNr==0) {
				cat.error("OID_TYPE was port_type, but portNr returned 0. ("+dataHolder.getMappingKey(trap)+")");
				return null;
			}
			return new MOID(className, slotBase+portNr, deviceRid);

		case 4:
			// slot and port
			int sn, pn;
			// Unless the affected MO class is 1, the slot, port, class and base OID all come from
			// the trap's affected fields; a null class is only warned about.
			if(dataHolder.getAffectedMoClass(trap)!=1) { 
				// uses affected fields instead of ours
				sn = dataHolder.getAffectedSlotNumber(trap);
				pn = dataHolder.getAffectedPortNumber(trap);
				className = dataHolder.getAffectedMoClass(dataHolder.getAffectedMappingKey(trap));
				if (className==null) {
					cat.warn("AXXEDGE_3_0_TrapMapper: Failed to map affected MO class for trap: " +
							trap.debugToString());
				}
				slotBase = dataHolder.getBaseOid(className);
			} else {
				sn = dataHolder.getSlotNumber(trap);
				pn = dataHolder.getPortNumber(trap);
			}

			if(sn==0 || pn==0) {
				cat.error("OID_TYPE was slot_port_type, but got values slot="+sn+",port="+pn+" ("+dataHolder.getMappingKey(trap)+")");
				return null;
			}
            
            // With base B, slot 2 and port 5, the oid is "B2.5".
            return new MOID(className, slotBase+sn+"."+pn, deviceRid);
            
		case 5:
			// cbklm
			return resolveCBKLMType(className, trap, deviceRid, slotBase);
		case 6:
			// dcc
			sn = dataHolder.getSlotNumber(trap);
			pn = dataHolder.getPortNumber(trap);

			// neither row, section or mSection are given.
			// we can get by looking at the key string
			String key = dataHolder.getMappingKey(trap);
			String dccOid = null;

			// Prefixes 12 and 24 give a dccR oid ending in .1, and 13 and 25 a dccM oid ending in
			// .2; key "13:…" with slot 2 and port 1 gives "dccM:2.1.2".
			if(key.startsWith("12:"))
				dccOid = "dccR:"+sn+"."+pn+".1";
			if(key.startsWith("13:"))
				dccOid = "dccM:"+sn+"."+pn+".2";
			if(key.startsWith("24:"))
				dccOid = "dccR:"+sn+"."+pn+".1";
			if(key.startsWith("25:"))
				dccOid = "dccM:"+sn+"."+pn+".2";

			if(dccOid==null) {
				cat.error("OID_TYPE was dcc, but was not able to resolve key : "+key);
				return null;
			}

			return new MOID(className, dccOid, deviceRid);
		}
		return null;
	}

	/**
	 * Defines aggregation from lower order MO  as PDHPort or SDHPort.
	 */
	protected void setDefinedAggregation (final AlarmNotification an, final Trap trap, final RID deviceRid) {
		final MOID source = (MOID)an.getSource();
		final String clName = source.getClassname();

		// Classes absent from the table keep the superclass aggregation.
		final String aggCl = portAggregation.get(clName);

		if (aggCl==null) {
			super.setDefinedAggregation(an, trap, deviceRid);
		} else {
			// Uses the trap's own slot and port, not the affected ones; a VC12 alarm on slot 3
			// port 2 aggregates to PDHPort with oid base+"3.2".
			String oid = dataHolder.getBaseOid (aggCl);
			final int slot = dataHolder.getSlotNumber (trap);
			final int port = dataHolder.getPortNumber (trap);
			oid = oid + slot + "." + port;

			final MOID portAgg = new MOID(aggCl, oid, deviceRid);
			an.setDefinedAggregation (portAgg);
		}
	}

	public MOID resolveCBKLMType(String className, final Trap trap,
			final RID deviceRid, String slotBase) {
            final int slotNr = dataHolder.getSlotNumber(trap);
		final int portNr = dataHolder.getPortNumber(trap);
		final String cbklm = getCBKLM(trap);

		// A slot or port of 0, or an absent CBKLM, stops resolution; the error text still shows
		// the partial oid.
		if(slotNr==0 || portNr==0 || cbklm==null) {
			cat.error("OID_TYPE was cbklm, but got values: "
					+slotBase+slotNr+"."+portNr+"."+cbklm+" ("+dataHolder.getMappingKey(trap)+")");
			return null;
		}
        // we want to redirect not all VC12/VC3/VC4 traps to wan-level, but only concatenated ones.
        // decide what we've got:
        Integer moClass = (Integer) trap.getVariableValue(dataHolder.getConstant("TRAP_ALARM_POINT"));
        // indexOf finds the first '0' character anywhere: "1.2.3.0.0" gives 6 (VC3 channel), a
        // string with no '0' gives -1 (VC12 channel), and a zero inside a number such as
        // "1.10.1.1.1" gives another index and keeps the class.
        if (moClass.intValue()==42) {
            //VC4_Concatenation
            int firstZero = cbklm.indexOf("0");
            if (firstZero<0) {
                firstZero=-1;
            }
            switch (firstZero) {
                case -1:
                    // no zero in the address - treat it as VC12 level
                    className = "no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel";
                    slotBase = "vc12Channel:";
                    break;
                case 6:
                    // "1.n.n.0.0 - we have it concatenated on VC3 level. 
                    className = "no.dravivio.im.AXXEDGE.ethernet.WANVC3Channel";
                    slotBase = "vc3Channel:";
                    break;
                default:
                    break;
            }
        }
        // Slot 3, port 1, CBKLM "1.1.1.1.1" outside a WAN channel gives pdh.VC12 with oid
        // "vc12:3.1.1.1.1.1.1"; every other case gives the WANVC12Channel object.
        if (moClass.intValue()==20 ) {
            // VC12 level trap. Check if the entry is concatenated
            String index = String.valueOf(slotNr)+"."
                +String.valueOf(portNr)+"."+cbklm;
            String baseOid = "vc12Channel:"+index;
            MOID baseMOID = new MOID("no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel",
                     baseOid, deviceRid);
          if (cbklm.equals("1.1.1.1.1") && !isWanChannel(trap, 0)) {
            // 1.1.1.1.1 is VC12, and it's not in a WAN channel. Put it at VC12 (traffic) level. 
            baseOid = "vc12:"+index;
            return new MOID("no.dravivio.im.AXXEDGE.pdh.VC12", baseOid, deviceRid);
          } else {
            return baseMOID;
          }
        }
        if (moClass.intValue()==18 ) {
            // VC3 level trap. Check if the entry is concatenated
            String index = String.valueOf(slotNr)+"."
                +String.valueOf(portNr)+"."+cbklm;
            String baseOid = "vc3Channel:"+index;
            MOID baseMOID = new MOID("no.dravivio.im.AXXEDGE.ethernet.WANVC3Channel",
                     baseOid, deviceRid);
          // Only "1.1.1.0.0" outside a WAN channel at layer rate 13 goes to pdh.VC3; anything else
          // stays at the VC3 channel.
          if (cbklm.equals("1.1.1.0.0") && !isWanChannel(trap, 1)) {
            // 1.1.1.0.0 is VC3, and it's not in a WAN channel. Put it at VC3 (traffic) level. 
            baseOid = "vc3:"+index;
            return new MOID("no.dravivio.im.AXXEDGE.pdh.VC3", baseOid, deviceRid);
          } else {
            return baseMOID;
          }
        }
        if (moClass.intValue()==16 ) {
            // VC4 level trap. Check if the entry is concatenated
            String index = String.valueOf(slotNr)+"."
                +String.valueOf(portNr)+"."+cbklm;
            String baseOid = "vc4Channel:"+index;
            MOID baseMOID = new MOID("no.dravivio.im.AXXEDGE.ethernet.WANVC4Channel",
                     baseOid, deviceRid);
          // Unlike VC12 and VC3, any CBKLM goes to sdh.VC4 when the trap is not in a WAN channel
          // at layer rate 15.
          if (!isWanChannel(trap, 2)) {
            // not in a WAN channel. Put it at VC4 (traffic) level. 
            baseOid = "vc4:"+index;
            return new MOID("no.dravivio.im.AXXEDGE.sdh.VC4", baseOid, deviceRid);
          } else {
            return baseMOID;
          }
        }
        
        // Reached for alarm point 42 (with the class and base possibly changed above) and for
        // every other value not matched above.
        return new MOID(className, slotBase+slotNr+"."+portNr+"."+cbklm, deviceRid);
	}

	/**
	 * True only when the affected MO class is one of 22, 23, 38, 39, 42 or 43 and the layer rate
	 * is 11, 13 or 15 for expected layer 0, 1 or 2.
	 */
	private boolean isWanChannel(final Trap trap, final int expectedLayer) {
      // first: determine if the affected MO is a wanChannel-type
      int affectedMoClass = dataHolder.getAffectedMoClass(trap);

      boolean isWan =   (    affectedMoClass == 22 
                          || affectedMoClass == 23
                          || affectedMoClass == 38
                          || affectedMoClass == 39
                          || affectedMoClass == 42
                          || affectedMoClass == 43
                      );
      // and then; check if the current layerrate is expected
      int layerrate = dataHolder.getLayerRate(trap);
      switch (expectedLayer) {
        case 0:
          return ((11 == layerrate) && isWan);
        case 1:
          return ((13 == layerrate) && isWan);
        case 2:
          return ((15 == layerrate) && isWan);
        default:
          cat.error("Unexpected layer request (should be 0,1 or 2), was: "+expectedLayer);
          return false;
      }
	}
	/**
	 * Reads the CBKLM variable by a fixed name rather than through a dataHolder constant; a null
	 * result makes resolveCBKLMType reject the trap.
	 */
	public String getCBKLM(final Trap trap) {
		Object value = trap.getVariableValue("axxEdgeTrapAlarmCBKLM");
		if(value==null) return null;
		String strValue = value.toString();
		if(strValue.equals("0.0.0.0.0")) return null; // OID of root object - nonsense
		return strValue;
	}

	/**
	 * Creates notification object and sets values
	 * @param trap
	 * @param deviceRid
	 * @param source
	 * @param almId
	 * @return alarm
	 */
	protected AlarmNotification createAlarm(final Trap trap, final RID deviceRid, final MOID source, final String almId) {

		final AlarmNotification an = super.createAlarm(trap, deviceRid, source, almId);

		final String className = source.getClassname();
		// Only power-module alarms get a new location; all others keep the one set by the
		// superclass.
		if(className.equals(POWER_MODULE)) {

			// Replace regular slot location with Power Equipment location
			final AlarmLocation oldLocation = (AlarmLocation)an.get(LOCATION);
			final int n = oldLocation.getSlot();

			// Keeps only the slot, with the other two parts null, and prints as "PWR" plus the
			// slot, so slot 2 shows as "PWR2".
			AlarmLocation newLocation = new AlarmLocation(Integer.valueOf(n),null,null) {
				private static final long serialVersionUID = 1L;
				public String toString() {
					final int nn = getSlot(); 
					return "PWR"+nn;
				}
			};

			an.setLocation(newLocation);
		}

		return an;
	}

}
