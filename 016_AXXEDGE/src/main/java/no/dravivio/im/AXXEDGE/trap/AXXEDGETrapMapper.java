/*
 * Turns SNMP traps from AXXEDGE equipment into management notifications by overriding hooks of
 * AbstractTrapMapper. mapEvent handles the device-status trap itself and passes every other trap
 * to the superclass. resolveSource and resolveCBKLMType build the source MOID from the bean's OID
 * type and the trap's slot, port and CBKLM values. setDefinedAggregation links port-level sources
 * to their port bean through the static portAggregation table. isWanChannel asks the live device,
 * through the shared MBeanContainer, which module is in a slot, and that answer picks between
 * WAN-channel beans and PDH/SDH beans.
 */
package no.dravivio.im.AXXEDGE.trap;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.il.snmp.AbstractTrapMapper;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.SnmpResource;
import no.dravivio.il.snmp.Trap;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AlarmLocation;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.DeviceStatusNotification;
import no.dravivio.mgt.notification.Notification;

public class AXXEDGETrapMapper extends AbstractTrapMapper {

	private static final String POWER_MODULE = "no.dravivio.im.AXXEDGE.device.Power";
	private static final String LOCATION = "Location";
	
	/**
	 * Looked up once per mapper instance when it is built, and used only by isWanChannel to reach
	 * the device's SnmpAdapter.
	 */
	protected MBeanContainer container = (MBeanContainer)ServiceLocator.getInstance().lookup("MBeanContainer", true);

	/**
	 * Maps a source bean class name to the class name of the port bean that aggregates it; filled
	 * once in the static block and only read after that.
	 */
	private static Map portAggregation = new HashMap();

	/**
	 * Each _C is a bean class name and the matching _O is the OID prefix that resolveCBKLMType
	 * puts before "slot.port.cbklm".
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
	
	/**
	 * Layer selectors passed to isWanChannel; each layer accepts a different set of module types.
	 */
	private static final int VC12_LAYER = 0;
	private static final int VC3_LAYER = 1;
	private static final int VC4_LAYER = 2;
	
	/**
	 * The instalation module SNMP table. Note the trailing dot as this is the base only and the rest is the number index of slot.
	 */
	private static final String BASE_INSTMOD = "axxEdgeSlotModuleInventoryModuleType.";  

	public AXXEDGETrapMapper(String trapXML) {
		super(trapXML);
	}

	static {
		String pkgs = "no.dravivio.im.AXXEDGE.";
		portAggregation.put(pkgs+"pdh.E1", pkgs+"pdh.PDHPort");
		portAggregation.put(pkgs+"pdh.E3", pkgs+"pdh.PDHPort");
		portAggregation.put(pkgs+"pdh.VC3", pkgs+"pdh.PDHPort");
		portAggregation.put(pkgs+"pdh.VC12", pkgs+"pdh.PDHPort");
		portAggregation.put(pkgs+"sdh.AU4", pkgs+"sdh.SDHPort");
		portAggregation.put(pkgs+"sdh.MS", pkgs+"sdh.SDHPort");
		portAggregation.put(pkgs+"sdh.MSP", pkgs+"sdh.SDHPort");
		portAggregation.put(pkgs+"sdh.RS", pkgs+"sdh.SDHPort");
		portAggregation.put(pkgs+"sdh.DCC", pkgs+"sdh.SDHPort");
		portAggregation.put(pkgs+"sdh.TU3", pkgs+"sdh.SDHPort");
		portAggregation.put(pkgs+"sdh.TU12", pkgs+"sdh.SDHPort");
		portAggregation.put(pkgs+"sdh.VC4", pkgs+"sdh.SDHPort");
		portAggregation.put(pkgs+"ethernet.WANVC12Channel", pkgs+"ethernet.WANX");
		portAggregation.put(pkgs+"ethernet.WANVC3Channel", pkgs+"ethernet.WANX");
		portAggregation.put(pkgs+"ethernet.WANVC4Channel", pkgs+"ethernet.WANX");
	}
	
	/**
	 * Trap type 4 becomes a DeviceStatusNotification on the default event point; any other type
	 * falls through to the superclass mapping.
	 */
	protected Notification mapEvent(Trap trap, RID rid) {
		int alarmType = trap.getSpecificTrapType();

		if (alarmType == 4) {
			MOID source = dataHolder.getDefaultEventPoint(rid);
			String eqLedOid = dataHolder.getConstant("TRAP_DS_EQUIPMENT_LED");
			if (eqLedOid == null) {
				cat.error("No value for constant TRAP_DS_EQUIPMENT_LED");
			}
			String trLedOid = dataHolder.getConstant("TRAP_DS_TRAFFIC_LED");
			if (trLedOid == null) {
				cat.error("No value for constant TRAP_DS_TRAFFIC_LED");
			}
			String nnOid = dataHolder.getConstant("TRAP_DS_NATIVE_NAME");
			if (nnOid == null) {
				cat.error("No value for constant TRAP_DS_NATIVE_NAME");
			}
			// Both LED flags default to true and stay true if reading them fails; because both
			// reads share one try, a failure on the equipment LED also leaves the traffic flag at
			// its default.
			boolean eqLedOn = true;
			boolean trLedOn = true;
			try {
				// An LED counts as on only when its varbind is the Integer 2; any other value
				// gives false.
				eqLedOn = ((Integer) trap.getVariableValue(eqLedOid)).intValue() == 2;
				trLedOn = ((Integer) trap.getVariableValue(trLedOid)).intValue() == 2;
			} catch (Exception ex) {
				cat.error("Unable to resolve ledStatus.", ex);
			}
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
			// The EMS timestamp is the current wall clock in milliseconds, while the NE timestamp
			// comes from the trap itself.
			dsn.setEmsTimeStamp(Calendar.getInstance().getTime().getTime());
			dsn.setNeTimeStamp(trap.getTimeStamp().getTime());
			dsn.setMeMoid(dataHolder.getRootMoid(rid));

			return dsn;
		}
		return super.mapEvent(trap, rid);
	}

	/**
	 * Builds the source MOID by appending trap indices to the bean's base OID with no separator,
	 * so slot 3 and port 2 under type 4 give base + "3.2". Returns null when a required index is
	 * 0, when the DCC key is unknown or when the type is unknown.
	 */
	protected MOID resolveSource(String refBean, Trap trap, RID rid) {
		String oid = dataHolder.getBaseOid(refBean);
		int slotNr, portNr;
		
		switch (dataHolder.getOidType(refBean)) {
			case 1 :	// root
				return new MOID(refBean, oid, rid);
			case 2 :	// slot
				slotNr = dataHolder.getSlotNumber(trap);
				if (slotNr == 0) {
					cat.error("OID_TYPE was slot_type, but slotNr returned 0. (" + dataHolder.getMappingKey(trap) + ")");
				} else {
					return new MOID(refBean, oid + slotNr, rid);
				}
				// A zero slot is only logged; the break leads to the null return.
				break;
			case 3 :	// port
				portNr = dataHolder.getPortNumber(trap);
				if (portNr == 0) {
					cat.error("OID_TYPE was port_type, but portNr returned 0. (" + dataHolder.getMappingKey(trap) + ")");
				} else {
					return new MOID(refBean, oid + portNr, rid);
				}
				break;
			case 4 :	// slot and port
				slotNr = dataHolder.getSlotNumber(trap);
				portNr = dataHolder.getPortNumber(trap);
				if (slotNr == 0 || portNr == 0) {
					cat.error("OID_TYPE was slot_port_type, but got values slot=" + slotNr + ",port=" + portNr + " ("
							+ dataHolder.getMappingKey(trap) + ")");
				} else {
					return new MOID(refBean, oid + slotNr + "." + portNr, rid);
				}
				break;
			case 5 :	// cbklm
				return resolveCBKLMType(refBean, trap, rid, oid);

			// The DCC object is chosen by the mapping-key prefix: "12:" and "24:" give dccR with
			// suffix .1, "13:" and "25:" give dccM with suffix .2. Slot and port are not checked
			// for zero here.
			case 6 :	// dcc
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
					break;
				} else {
					return new MOID(refBean, oidStr, rid);
				}
			default :
		}

		return null;
	}
	
	/**
	 * Sources whose class is in portAggregation are aggregated under their port bean, at base OID
	 * + "slot.port"; every other source uses the superclass rule.
	 */
	protected void setDefinedAggregation(AlarmNotification an, Trap trap, RID rid) {
		MOID source = (MOID)an.getSource();
		String clName = source.getClassname();
		String aggCl = (String)portAggregation.get(clName);
		if (aggCl == null) {
			super.setDefinedAggregation(an, trap, rid);
		} else {
			String oid = dataHolder.getBaseOid(aggCl);
			int slot = dataHolder.getSlotNumber(trap);
			int port = dataHolder.getPortNumber(trap);
			oid += slot + "." + port;
			MOID portAgg = new MOID(aggCl, oid, rid);
			an.setDefinedAggregation(portAgg);
		}
	}

	/**
	 * Returns null if the slot, port or CBKLM is missing. Alarm points 20, 18 and 16 return a
	 * VC12, VC3 or VC4 MOID directly, and any other point uses refBean and oid, which point 42 may
	 * have replaced first.
	 */
	public MOID resolveCBKLMType(String refBean, Trap trap, RID rid, String oid) {
		int slotNr = dataHolder.getSlotNumber(trap);
		int portNr = dataHolder.getPortNumber(trap);
		String cbklm = getCBKLM(trap);
		if (slotNr == 0 || portNr == 0 || cbklm == null) {
			cat.error("OID_TYPE was cbklm, but got values: " + oid + slotNr + "." + portNr + "." + cbklm + " (" + dataHolder.getMappingKey(trap) + ")");
			return null;
		} else {
			Integer tp = (Integer) trap.getVariableValue(dataHolder.getConstant("TRAP_ALARM_POINT"));
			
			//for alarm point 42 the bean is chosen from the position of the first zero in cbklm
			if (tp.intValue() == 42) {
				// For "1.1.1.1.1" there is no '0', so the result is -1 and the VC12 channel is
				// used. For "1.1.1.0.0" the first '0' is at index 6, so the VC3 channel is used.
				// Any other position keeps the bean that was passed in.
				int firstZero = cbklm.indexOf("0");
				if (firstZero < 0) firstZero = -1;

				switch (firstZero) {
					case -1 : //if cbklm == 1.1.1.1.1
						 refBean = WANVC12_C;
						 oid = WANVC12_O;
						 break;
					case 6 : //if cbklm == 1.1.1.0.0
						 refBean = WANVC3_C;
						 oid = WANVC3_O;
						 break;
					default:
						 break;
				}
			}	
			
			//WAN channel unless the module in the slot has no WAN channel on this layer
			if (tp.intValue() == 20) {
				String index = String.valueOf(slotNr) + "." + String.valueOf(portNr) + "." + cbklm;
				String baseOid = WANVC12_O + index;
				MOID baseMOID = new MOID(WANVC12_C, baseOid, rid);
				// The PDH VC12 bean replaces the WAN channel only for CBKLM "1.1.1.1.1" when the
				// slot's module has no WAN VC12 channel; otherwise the WAN channel MOID is
				// returned.
				if (cbklm.equals("1.1.1.1.1") && !isWanChannel(slotNr, rid, VC12_LAYER)) {
					baseOid = PDHVC12_O + index;
					return new MOID(PDHVC12_C, baseOid, rid);
				} else return baseMOID;
			}
			if (tp.intValue() == 18) {
				String index = String.valueOf(slotNr) + "." + String.valueOf(portNr) + "." + cbklm;
				String baseOid = WANVC3_O + index;
				MOID baseMOID = new MOID(WANVC3_C, baseOid, rid);
				if (cbklm.equals("1.1.1.0.0") && !isWanChannel(slotNr, rid, VC3_LAYER)) {
					baseOid = PDHVC3_O + index;
					return new MOID(PDHVC3_C, baseOid, rid);
				} else return baseMOID;
			}
			if (tp.intValue() == 16) {
				String index = String.valueOf(slotNr) + "." + String.valueOf(portNr) + "." + cbklm;
				String baseOid = WANVC4_O + index;
				MOID baseMOID = new MOID(WANVC4_C, baseOid, rid);
				// Unlike VC12 and VC3 there is no CBKLM check here, so the module type alone
				// decides between the WAN VC4 channel and the SDH VC4.
				if (!isWanChannel(slotNr, rid, VC4_LAYER)) {
					baseOid = SDHVC4_O + index;
					return new MOID(SDHVC4_C, baseOid, rid);
				} else return baseMOID;
			}
			
			return new MOID(refBean, oid + slotNr + "." + portNr + "." + cbklm, rid);
		}
	}
	
	/**
	 * Reads the installed module type of the slot from the device over SNMP. The sets of accepted
	 * types shrink as the layer rises: VC12 accepts 3, 10, 16, 19 and 20; VC3 accepts 10, 19 and
	 * 20; VC4 accepts 19 and 20.
	 */
	private boolean isWanChannel(int slotNumber, RID rid, int layer) {
		try {
			SnmpAdapter adapter = ((SnmpResource) container.getMResource(rid)).getAdapter();
			// BASE_INSTMOD ends in a dot, so the slot number becomes the table index; slot 5 reads
			// "axxEdgeSlotModuleInventoryModuleType.5".
			Integer mod = (Integer) adapter.getAttribute(BASE_INSTMOD + slotNumber, true, null);
			if (mod == null) return false;
			
			//VC12
			if (layer == VC12_LAYER) {
				switch (mod.intValue()) {
					case 3 :
					case 10 :
					case 16 :
					case 19 :
					case 20 :
						return true;
				}
				return false;
			}
			
			//VC3
			if (layer == VC3_LAYER) {
				switch (mod.intValue()) {
					case 10 :
					case 19 :
					case 20 :
						return true;
				}
				return false;
			}
			
			//VC4
			if (layer == VC4_LAYER) {
				switch (mod.intValue()) {
					case 19 :
					case 20 :
						return true;
				}
				return false;
			}
			return false;
		} catch (Exception ex) {
			cat.error("Unable to find installed module for slot " + slotNumber + ", " + rid);
			return false;
		}
	}
	
	/**
	 * Treats an absent varbind and the all-zero value "0.0.0.0.0" alike as no CBKLM, which makes
	 * resolveCBKLMType reject the trap.
	 */
	public String getCBKLM(Trap trap){
		 Object value =  trap.getVariableValue("axxEdgeTrapAlarmCBKLM");
		 if(value == null) return null;
		 String strValue = value.toString();
		 if(strValue.equals("0.0.0.0.0")) return null;
		 else return strValue; }

	protected AlarmNotification createAlarm(Trap trap, RID rid, MOID theSource, String almId) {
		AlarmNotification an = super.createAlarm(trap, rid, theSource, almId);
		// Power-module alarms keep only the slot from the superclass location, and the
		// replacement's toString shows it as "PWR" + slot, for example "PWR2" for slot 2.
		if (theSource.getClassname().equals(POWER_MODULE)) {
			// power alarms are located as "PWR<slot>"
			AlarmLocation oldLocation = (AlarmLocation)an.get(LOCATION);
			int slot = oldLocation.getSlot();
			AlarmLocation newLocation = new AlarmLocation(Integer.valueOf(slot), null, null) {
				private static final long serialVersionUID = 1L;
				public String toString() {
					int slot = getSlot();
					return "PWR"+slot;
				}
			};
			an.setLocation(newLocation);
		}
		
		return an;
	}
	
	
}
