/*
 * Turns incoming SNMP traps into Notification objects on top of AbstractTrapMapper. Specific trap
 * type 4 becomes a DeviceStatusNotification built from LED and name variables in the trap, and
 * every other trap goes to the superclass mapping, for which this class supplies resolveSource,
 * setDefinedAggregation and createAlarm. Source MOIDs are a base OID from dataHolder plus slot,
 * port and CBKLM numbers read from the trap. For some alarm points the device is read over SNMP,
 * by slot, to choose between WAN channel classes and PDH/SDH classes, or between WAN and LAN
 * channel classes for aggregation. The static portAggregation table maps each channel or
 * termination class to the port class that groups its alarms.
 */
package no.dravivio.im.AXXCONNECT.trap;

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

/**
 * Class for mapping SNMP traps to Notification objects.
 */
public class AXXCONNECTTrapMapper extends AbstractTrapMapper
{
	/**
	 * Looked up once per instance; getAdapter uses it to reach the SnmpResource behind a RID.
	 */
	protected MBeanContainer container =
		(MBeanContainer)ServiceLocator.getInstance().lookup("MBeanContainer", true);
	/**
	 * Keys are fully qualified source class names and values are the port class used as the
	 * defined aggregation; it is filled once by the static block and only read afterwards.
	 */
	private static Map portAggregation = new HashMap(); // a map that holds each source and the desired aggregation

	/**
	 * Each _C constant is a class name and the matching _O constant is the OID prefix that an
	 * index is appended to. The WAN and LAN pairs share the same prefix, so switching between them
	 * changes only the class.
	 */
	protected static final String WANVC4_C = "no.dravivio.im.AXXEDGE.ethernet.WANVC4Channel";
	protected static final String WANVC4_O = "vc4Channel:";
	protected static final String WANVC3_C = "no.dravivio.im.AXXEDGE.ethernet.WANVC3Channel";
	protected static final String WANVC3_O = "vc3Channel:";
	protected static final String WANVC12_C = "no.dravivio.im.AXXEDGE.ethernet.WANVC12Channel";
	protected static final String WANVC12_O = "vc12Channel:";

    protected static final String LANVC4_C = "no.dravivio.im.AXXEDGE.ethernet.LANVC4Channel";
    protected static final String LANVC4_O = "vc4Channel:";
    protected static final String LANVC3_C = "no.dravivio.im.AXXEDGE.ethernet.LANVC3Channel";
    protected static final String LANVC3_O = "vc3Channel:";
    protected static final String LANVC12_C = "no.dravivio.im.AXXEDGE.ethernet.LANVC12Channel";
    protected static final String LANVC12_O = "vc12Channel:";

	protected static final String SDHVC4_C = "no.dravivio.im.AXXEDGE.sdh.VC4";
	protected static final String SDHVC4_O = "vc4:";
	protected static final String PDHVC3_C = "no.dravivio.im.AXXEDGE.pdh.VC3";
	protected static final String PDHVC3_O = "vc3:";
	protected static final String PDHVC12_C = "no.dravivio.im.AXXEDGE.pdh.VC12";
	protected static final String PDHVC12_O = "vc12:";

	private static final String POWER_MODULE = "no.dravivio.im.AXXEDGE.device.Power";
	private static final String LOCATION = "Location";

	private static final int VC12_LAYER = 0;
	private static final int VC3_LAYER = 1;
	private static final int VC4_LAYER = 2;
    /**
     * The slot number is appended, so slot 5 reads "axxConnectSlotModuleInventoryModuleType.5" in
     * isWanChannel.
     */
    private static final String BASE_INSTMOD = "axxConnectSlotModuleInventoryModuleType.";


    /**
     * All three WAN channel classes aggregate to WANX and the LAN channel classes to LANX, PDH
     * terminations to PDHPort, and SDH layers including MSP and DCC to SDHPort.
     */
    static
	{
        String pkgsEdge = "no.dravivio.im.AXXEDGE.";
        portAggregation.put(pkgsEdge + "sdh.MSP", pkgsEdge + "sdh.SDHPort");

        portAggregation.put(pkgsEdge + "ethernet.WANVC12Channel", pkgsEdge + "ethernet.WANX");
        portAggregation.put(pkgsEdge + "ethernet.WANVC3Channel", pkgsEdge + "ethernet.WANX");
        portAggregation.put(pkgsEdge + "ethernet.WANVC4Channel", pkgsEdge + "ethernet.WANX");

        portAggregation.put(pkgsEdge + "ethernet.LANVC12Channel", pkgsEdge + "ethernet.LANX");
        portAggregation.put(pkgsEdge + "ethernet.LANVC3Channel", pkgsEdge + "ethernet.LANX");
        portAggregation.put(pkgsEdge + "ethernet.LANVC4Channel", pkgsEdge + "ethernet.LANX");

        portAggregation.put(pkgsEdge + "pdh.E1", pkgsEdge + "pdh.PDHPort");
        portAggregation.put(pkgsEdge + "pdh.E3", pkgsEdge + "pdh.PDHPort");
        portAggregation.put(pkgsEdge + "pdh.VC3", pkgsEdge + "pdh.PDHPort");
        portAggregation.put(pkgsEdge + "pdh.VC12", pkgsEdge + "pdh.PDHPort");


        portAggregation.put(pkgsEdge + "sdh.AU4", pkgsEdge + "sdh.SDHPort");
        portAggregation.put(pkgsEdge + "sdh.MS", pkgsEdge + "sdh.SDHPort");
        portAggregation.put(pkgsEdge + "sdh.RS", pkgsEdge + "sdh.SDHPort");
        portAggregation.put(pkgsEdge + "sdh.DCC", pkgsEdge + "sdh.SDHPort");
        portAggregation.put(pkgsEdge + "sdh.TU3", pkgsEdge + "sdh.SDHPort");
        portAggregation.put(pkgsEdge + "sdh.TU12", pkgsEdge + "sdh.SDHPort");
        portAggregation.put(pkgsEdge + "sdh.VC4", pkgsEdge + "sdh.SDHPort");
	}

	public AXXCONNECTTrapMapper(String trapXML)
	{
		super(trapXML);
	}

    private SnmpAdapter getAdapter(RID rid)
    {
        // The resource must be an SnmpResource or the cast throws; both callers catch exceptions
        // and fall back to a default answer.
        SnmpAdapter adapter = ((SnmpResource)container.getMResource(rid)).getAdapter();
        return adapter;
    }

	/**
	 * Map a SNMP trap to a notification.
	 * @param trap - The trap
	 * @param rid - The resource the trap came from.
	 * @return A device status notification for specific trap type 4, otherwise the
	 * notification mapped by the superclass.
	 */
	@Override
	protected Notification mapEvent(Trap trap, RID rid)
	{
		if (trap.getSpecificTrapType() == 4)  // We have a DeviceStatus notification
		{
			MOID source = dataHolder.getDefaultEventPoint(rid);
			String eqLedOid = dataHolder.getConstant("TRAP_DS_EQUIPMENT_LED");
			if(eqLedOid == null) cat.error("No value for constant TRAP_DS_EQUIPMENT_LED");
			String trLedOid = dataHolder.getConstant("TRAP_DS_TRAFFIC_LED");
			if(trLedOid == null) cat.error("No value for constant TRAP_DS_TRAFFIC_LED");
			String nnOid = dataHolder.getConstant("TRAP_DS_NATIVE_NAME");
			if(nnOid == null) cat.error("No value for constant TRAP_DS_NATIVE_NAME");

			// Both LEDs default to on and keep that value if a lookup or cast fails. They are read
			// in one try block, so a failure on the equipment LED also leaves the traffic LED at
			// its default; only the value 2 counts as on.
			boolean eqLedOn = true;
			boolean trLedOn = true;
			try
			{
				eqLedOn = ((Integer)trap.getVariableValue(eqLedOid)).intValue() == 2;
				trLedOn = ((Integer)trap.getVariableValue(trLedOid)).intValue() == 2;
			}
			catch(Exception ex)
			{
				cat.error("Unable to resolve ledStatus.", ex);
			}

			// Stays null when the name cannot be read, and is then added to the notification as
			// null.
			String nnValue = null;
			try
			{
				nnValue = (String)trap.getVariableValue(nnOid);
			}
			catch(Exception ex)
			{
				cat.error("Unable to resolve Native Name.", ex);
			}

			DeviceStatusNotification dsn = new DeviceStatusNotification(source, seqNrGenerator.getSequnceNumber());
			dsn.addInfo("Equip", new Boolean(eqLedOn));
			dsn.addInfo("Traffic", new Boolean(trLedOn));
			dsn.addInfo("NativeName", nnValue);
			// The EMS timestamp is local wall-clock milliseconds at mapping time, while the NE
			// timestamp comes from the trap itself.
			dsn.setEmsTimeStamp(Calendar.getInstance().getTime().getTime());
			dsn.setNeTimeStamp(trap.getTimeStamp().getTime());
			dsn.setMeMoid(dataHolder.getRootMoid(rid)); // add root moid

			return dsn;
		}

		return super.mapEvent(trap, rid);
	}

	/**
	 * Resolve source for trap
	 */
	protected MOID resolveSource(String refBean, Trap trap, RID rid)
	{
		// The OID type configured for refBean selects how slot and port are appended; a zero slot
		// or port, an unresolvable DCC key or an unknown type falls through to return null after
		// logging.
		String oid = dataHolder.getBaseOid(refBean);

		int slotNr;
		int portNr;

		switch(dataHolder.getOidType(refBean))
		{
			case 1:   // base oid only
				return new MOID(refBean, oid, rid);
			case 2:   // slot
				slotNr = dataHolder.getSlotNumber(trap);
				if(slotNr == 0)
				{
					cat.error("OID_TYPE was slot_type, but slotNr returned 0. (" +
					          dataHolder.getMappingKey(trap) + ")");
					break;
				}
				// No separator is added, so with base b and slot 3 the OID is b3.
				return new MOID(refBean, oid + slotNr, rid);
			case 3:   // port
				portNr = dataHolder.getPortNumber(trap);
				if(portNr == 0)
				{
					cat.error("OID_TYPE was port_type, but portNr returned 0. (" +
					          dataHolder.getMappingKey(trap) + ")");
					break;
				}
				return new MOID(refBean, oid + portNr, rid);
			case 4:   // slot and port
				slotNr = dataHolder.getSlotNumber(trap);
				portNr = dataHolder.getPortNumber(trap);

				if(slotNr == 0 || portNr == 0)
				{
					cat.error("OID_TYPE was slot_port_type, but got values slot=" + slotNr +
					          ",port=" + portNr + " (" + dataHolder.getMappingKey(trap) + ")");
					break;
				}
				// With base b, slot 3 and port 2 the OID is b3.2.
				return new MOID(refBean, oid + slotNr + "." + portNr, rid);
			case 5:   // cbklm
				return resolveCBKLMType(refBean, trap, rid, oid);
			case 6:   // dcc
                // The configured base OID is not used here; the mapping key prefix picks the DCC
                // kind, so key "13:..." with slot 4 and port 1 gives "dccM:4.1.2", and "12:" or
                // "24:" give dccR with a trailing 1. Slot and port are not checked for zero in
                // this case.
                slotNr = dataHolder.getSlotNumber(trap);
                portNr = dataHolder.getPortNumber(trap);
                String oidStr = null;
                String key = dataHolder.getMappingKey(trap);
                if(key.startsWith("12:"))
                {   oidStr = "dccR:" + slotNr + "." + portNr + "." + 1;   }
                if(key.startsWith("13:"))
                {   oidStr = "dccM:" + slotNr + "." + portNr + "." + 2;   }
                if(key.startsWith("24:"))
                {   oidStr = "dccR:" + slotNr + "." + portNr + "." + 1;   }
                if(key.startsWith("25:"))
                {   oidStr = "dccM:" + slotNr + "." + portNr + "." + 2;   }
                if(oidStr == null)
                {
                    cat.error("OID_TYPE was dcc, but was not able to resolve key : " + key);
                    break;
                }
                return new MOID(refBean, oidStr, rid);
			default:
				break;
		}

		return null;
	}

	/**
	 * Set defined aggregation
	 *
	 * @param an - The alarm notification to set defined aggregation on
	 * @param trap - The trap to map
	 */
	@Override
	protected void setDefinedAggregation(AlarmNotification an, Trap trap, RID rid)
	{
		int slot = dataHolder.getSlotNumber(trap);
		int port = dataHolder.getPortNumber(trap);

		// Only traps with a nonzero port get a port-level aggregation; the rest use the superclass
		// rule.
		if(port != 0)
		{
			MOID source = (MOID)an.getSource();
			String clName = source.getClassname();
			clName = convertToCorrectClass(clName, slot, port, rid);
			// When the class was converted from WAN to LAN, the port is shifted down by 4,
			// matching the port-4 index that convertToCorrectClass reads; port 6 becomes 2.
			if (!clName.equalsIgnoreCase(source.getClassname())) {
				port = port-4;
			}
			// The lookup uses the converted class, so a LAN channel aggregates to LANX; classes
			// not in the table fall back to the superclass.
			String aggCl = (String)portAggregation.get(clName);

			if(aggCl == null) super.setDefinedAggregation(an, trap, rid);
			else
			{
				String oid = dataHolder.getBaseOid(aggCl);
				// Slot 3 and port 2 give the aggregation class base OID followed by "3.2".
				oid += slot + "." + port;
				MOID portAgg = new MOID(aggCl, oid, rid);
				an.setDefinedAggregation(portAgg);
			}
		}
		else
		{
			super.setDefinedAggregation(an, trap, rid);
		}
	}

	public MOID resolveCBKLMType(String refBean, Trap trap, RID rid, String oid) {
		int slotNr = dataHolder.getSlotNumber(trap);
		int portNr = dataHolder.getPortNumber(trap);

		String cbklm = getCBKLM(trap);

		// A missing slot, port or CBKLM logs the partial index and yields no source.
		if(slotNr == 0 || portNr == 0 || cbklm == null)
		{
			cat.error("OID_TYPE was cbklm, but got values: " + oid + slotNr + "." + portNr + "." +
				cbklm + " (" + dataHolder.getMappingKey(trap) + ")");
			return null;
		}
		else
		{
			final Integer tp = (Integer)trap.getVariableValue(dataHolder.getConstant("TRAP_ALARM_POINT"));
			if (tp.intValue() == 42) {
				// Finds the first character '0' in the CBKLM string. No '0' selects the WAN VC-12
				// class, a first '0' at character 6, as in 1.1.2.0.0, selects WAN VC-3, and any
				// other position keeps the caller's refBean and oid. These choices only reach the
				// fallback return at the end.
				int firstZero = cbklm.indexOf("0");
				if (firstZero < 0)
					firstZero = -1;

				switch (firstZero) {
					case -1:  //VC-12
						refBean = WANVC12_C;
						oid = WANVC12_O;
						break;
					case 6:   //VC-3
						refBean = WANVC3_C;
						oid = WANVC3_O;
						break;
					default:
						break;
				}
			}

			// Alarm points 20, 18 and 16 each build the index slot.port.cbklm and return the WAN
			// channel class when isWanChannel says the slot module carries WAN channels, otherwise
			// the PDH VC-12, PDH VC-3 or SDH VC-4 class.
			if (tp.intValue() == 20) {
				String index = String.valueOf(slotNr)+"."+String.valueOf(portNr)+"."+cbklm;
				String baseOid = PDHVC12_O + index;
				MOID baseMOID = new MOID(PDHVC12_C, baseOid, rid);
				if (isWanChannel(slotNr, rid, VC12_LAYER)) {
					baseOid = WANVC12_O + index;
					return new MOID(WANVC12_C, baseOid, rid);
				}
				else {
					return baseMOID;
				}
			}
			else if (tp.intValue() == 18) {
				String index = String.valueOf(slotNr)+"."+String.valueOf(portNr)+"."+cbklm;
				String baseOid = PDHVC3_O + index;
				MOID  baseMOID = new MOID(PDHVC3_C, baseOid, rid);
				if (isWanChannel(slotNr, rid, VC3_LAYER)) {
					baseOid = WANVC3_O + index;
					return new MOID(WANVC3_C, baseOid, rid);
				}
				else {
					return baseMOID;
				}
			}
			else if (tp.intValue() == 16) {
				String index = String.valueOf(slotNr)+"."+String.valueOf(portNr)+"."+cbklm;
				String baseOid = SDHVC4_O + index;
				MOID  baseMOID = new MOID(SDHVC4_C, baseOid, rid);
				if (isWanChannel(slotNr, rid, VC4_LAYER)) {
					baseOid = WANVC4_O + index;
					return new MOID(WANVC4_C, baseOid, rid);
				}
				else {
					return baseMOID;
				}
			}

			// Other alarm points append the whole index to the base; oid b, slot 3, port 1 and
			// CBKLM 1.1.1.0.0 give b3.1.1.1.1.0.0.
			return new MOID(refBean, oid + slotNr + "." + portNr + "." + cbklm, rid);
		}
	}

	private boolean isWanChannel(int slotNumber, RID rid, int layer)
	{
            // Slots 1 and 2 never count as WAN; for higher slots the installed module type is read
            // from the device, and only types 26, 27 and 29 return true. A null reply or any
            // exception gives false.
            if (slotNumber < 3) return false;
            try {
                SnmpAdapter adapter = getAdapter(rid) ;
                Integer mod = (Integer)adapter.getAttribute(BASE_INSTMOD +
                                                    slotNumber, true, null);
                if (mod == null) {
                    return false;
                }
                switch (mod.intValue()) {
                    // these module types carry WAN channels
                    case 26:
                    case 27:
                    case 29:
                        return true;
                    default:
                        return false;
                }
            }
            catch (Exception ex) {
                cat.error(
                    "Unable to find installed module for slot " + slotNumber + ", " + rid, ex);
                return false;
            }

	}

	public String getCBKLM(Trap trap) {
		// Returns the value as text, or null when the variable is absent or reads "0.0.0.0.0".
		final Object value = trap.getVariableValue("axxConnectTrapAlarmCBKLM");
		if (value == null)
			return null;

		final String strValue = value.toString();

		if (strValue.equals("0.0.0.0.0"))
			return null;

		return strValue;
	}

	private String convertToCorrectClass(String cl, int slot, int port, RID rid)
	{
		String ccl = cl;

		// Only slots above 2 are checked. Module types 26 and 29 always turn a WAN channel class
		// into its LAN counterpart; for type 27 the L1/L2 mode of LAN port port-4 decides, so slot
		// 4 port 6 reads "axxConnectEthLanXPortL1L2Mode.4.2" and mode 1 converts. Any failure logs
		// a warning and returns the class unchanged.
		if (slot > 2) {
			try
			{
				String testOid = "axxConnectModuleInstalledModule." + slot;
				SnmpAdapter adapter = getAdapter(rid) ;
				Integer instModule = (Integer)adapter.getAttribute(testOid, true, null);

				switch (instModule.intValue())
				{
					case 26:
					case 29:
						// always use the LAN channel class
						if (ccl == WANVC4_C) {
							ccl = LANVC4_C;
						}
						else if (ccl == WANVC3_C) {
							ccl = LANVC3_C;
						}
						else if (ccl == WANVC12_C) {
							ccl = LANVC12_C;
						}
						break;

					case 27:
						String testOidPort = "axxConnectEthLanXPortL1L2Mode." + slot + "." + (port-4);
						int mode = ((Integer)adapter.getAttribute(testOidPort, true, null)).intValue();
						if (mode == 1) { // mode 1: use the LAN channel class
							if (ccl == WANVC4_C) {
								ccl = LANVC4_C;
							}
							else if (ccl == WANVC3_C) {
								ccl = LANVC3_C;
							}
							else if (ccl == WANVC12_C) {
								ccl = LANVC12_C;
							}
						}
						break;

					default:
						break;
				}
			}
			catch (Exception e)
			{
				cat.warn("Failed converting alarm point classname "+cl+" for port "+slot+"/"+port+", "+rid,e);
			}

		}
		return ccl;
	}

	@Override
	protected AlarmNotification createAlarm(Trap trap, RID rid, MOID theSource, String almId) {
		final AlarmNotification an = super.createAlarm(trap, rid, theSource, almId);
		
		// Power module alarms get a location that keeps only the slot and prints as "PWR" plus the
		// slot, so slot 2 shows as PWR2; other alarms keep the superclass location.
		if (theSource.getClassname().equals(POWER_MODULE)) {
			final AlarmLocation oldLocation = (AlarmLocation)an.get(LOCATION);
			final int slot = oldLocation.getSlot();
			
			final AlarmLocation newLocation = new AlarmLocation(slot, null, null) {
				private static final long serialVersionUID = 1L;

				@Override
				public String toString() {
					final int slot = getSlot();
					return "PWR"+slot;
				}
			};
			
			an.setLocation(newLocation);
		}
		
		return an;
	}
}
