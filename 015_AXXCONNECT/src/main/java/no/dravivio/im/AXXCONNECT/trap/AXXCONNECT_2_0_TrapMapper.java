/*
 * Turns SNMP traps from the connect node into notifications and works out which managed object
 * each alarm belongs to. mapEvent builds a device status notification with LED flags and native
 * name for specific trap type 4 and hands every other trap to the base mapper. resolveSource picks
 * an index scheme from the OID type of the referenced bean, and for the cbklm scheme it calls
 * resolveCBKLMType. setDefinedAggregation attaches a parent port object to an alarm using the
 * static portAggregation table, and createAlarm relabels power module locations. All lookups go
 * through the inherited dataHolder, and most failed lookups are logged through cat and leave a
 * null or default value.
 */
package no.dravivio.im.AXXCONNECT.trap;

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

public class AXXCONNECT_2_0_TrapMapper extends AbstractTrapMapper {
    /**
     * Class name compared with the alarm source in createAlarm; alarms on this class get a
     * slot-only location.
     */
    private static final String POWER_MODULE = "no.dravivio.im.AXXEDGE.device.Power";
    /**
     * Key under which the base alarm stores its AlarmLocation; createAlarm reads it back from
     * there.
     */
    private static final String LOCATION = "Location";
    protected MBeanContainer container = (MBeanContainer) ServiceLocator.getInstance().lookup("MBeanContainer", true);
    /**
     * Maps a source class name to the class of the port that groups it. setDefinedAggregation
     * looks up the alarm source class here when the trap names no affected object. It is filled
     * once in the static block and only read afterwards.
     */
    private static Map portAggregation = new HashMap();

    static {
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

    /**
     * The trap description text goes unchanged to the base mapper.
     */
    public AXXCONNECT_2_0_TrapMapper(String trapXML) {
        super(trapXML);
    }

    @Override
    protected Notification mapEvent(Trap trap, RID rid) {
        // Specific trap type 4 is mapped here to a device status notification; every other type
        // goes to the base mapping.
        if (trap.getSpecificTrapType() == 4) {
            MOID source = dataHolder.getDefaultEventPoint(rid);

            // The three variable names come from mapping constants. A missing one is logged but
            // still used below, where the failing read is caught.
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

            // A flag is true only when its variable reads 2 and false for any other integer. If
            // the first read throws, both flags stay true; if only the second throws, the
            // equipment flag keeps the value it read.
            boolean eqLedOn = true;
            boolean trLedOn = true;

            try {
                eqLedOn = (((Integer) trap.getVariableValue(eqLedOid)).intValue() == 2);
                trLedOn = (((Integer) trap.getVariableValue(trLedOid)).intValue() == 2);
            } catch (Exception ex) {
                cat.error("Unable to resolve ledStatus.", ex);
            }

            // Stays null if the native name cannot be read, and the null is still added as info.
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
            // EMS time is the local clock at mapping time in milliseconds; NE time comes from the
            // trap's own timestamp.
            dsn.setEmsTimeStamp(Calendar.getInstance().getTime().getTime());
            dsn.setNeTimeStamp(trap.getTimeStamp().getTime());
            dsn.setMeMoid(dataHolder.getRootMoid(rid));

            return dsn;
        } else {
            return super.mapEvent(trap, rid);
        }
    }

    /**
     * Builds the MOID for the bean a mapping refers to, choosing the index by its OID type: 1 uses
     * the base OID alone, 2 appends the slot, 3 the port, 4 slot.port, 5 the cbklm form and 6 a
     * dcc index. The result is null, after logging, when a needed number is 0 or the dcc key is
     * unknown. It is also null for any other OID type, since no case matches. Example: type 4 with
     * base "p:", slot 3 and port 2 gives "p:3.2".
     */
    protected MOID resolveSource(String refBean, Trap trap, RID rid) {
        MOID result = null;
        String oid = dataHolder.getBaseOid(refBean);
        int slotNr;
        int portNr;

        switch (dataHolder.getOidType(refBean)) {
        case 1:
            result = new MOID(refBean, oid, rid);
            break;

        case 2:
            slotNr = dataHolder.getSlotNumber(trap);

            if (slotNr != 0) {
                result = new MOID(refBean, oid + slotNr, rid);
            } else {
                cat.error("OID_TYPE was slot_type, but slotNr returned 0. (" + dataHolder.getMappingKey(trap) + ")");
            }

            break;

        case 3:
            portNr = dataHolder.getPortNumber(trap);

            if (portNr != 0) {
                result = new MOID(refBean, oid + portNr, rid);
            } else {
                cat.error("OID_TYPE was port_type, but portNr returned 0. (" + dataHolder.getMappingKey(trap) + ")");
            }

            break;

        case 4:

            // for connects own slotPort fetch
            if (dataHolder.getAffectedMoClass(trap) != 1) {
                // When the trap names an affected MO class other than 1, the slot, port, bean
                // class and base OID all come from the affected fields, so the MOID points at the
                // affected object instead of the reporting one.
                slotNr = dataHolder.getAffectedSlotNumber(trap);
                portNr = dataHolder.getAffectedPortNumber(trap);
                refBean = dataHolder.getAffectedMoClass(dataHolder.getAffectedMappingKey(trap));
                oid = dataHolder.getBaseOid(refBean);
            } else {
                slotNr = dataHolder.getSlotNumber(trap);
                portNr = dataHolder.getPortNumber(trap);
            }

            // Both numbers must be non-zero, because 0 is treated as missing.
            if ((slotNr != 0) && (portNr != 0)) {
                result = new MOID(refBean, oid + slotNr + "." + portNr, rid);
            } else {
                cat.error("OID_TYPE was slot_port_type, but got values slot=" + slotNr + ",port=" + portNr + " ("
                    + dataHolder.getMappingKey(trap) + ")");
            }

            break;

        case 5:
            result = resolveCBKLMType(refBean, trap, rid, oid);
            break;

        case 6:

            String oidStr = null;

            slotNr = dataHolder.getSlotNumber(trap);
            portNr = dataHolder.getPortNumber(trap);

            // The prefix of the mapping key decides the dcc index: 12: and 24: give
            // dccR:slot.port.1, and 13: and 25: give dccM:slot.port.2. Example: a key starting 13:
            // with slot 5 and port 1 gives dccM:5.1.2. Slot and port are not checked for 0 in this
            // case.
            String key = dataHolder.getMappingKey(trap);

            if (key.startsWith("12:")) {
                oidStr = "dccR:" + slotNr + "." + portNr + ".1";
            }

            if (key.startsWith("13:")) {
                oidStr = "dccM:" + slotNr + "." + portNr + ".2";
            }
            
            if (key.startsWith("24:")) {
                oidStr = "dccR:" + slotNr + "." + portNr + ".1";
            }

            if (key.startsWith("25:")) {
                oidStr = "dccM:" + slotNr + "." + portNr + ".2";
            }

            if (oidStr != null) {
                result = new MOID(refBean, oidStr, rid);
            } else {
                cat.error("OID_TYPE was dcc, but was not able to resolve key : " + key);
            }

            break;
        }

        return result;
    }

    /**
     * Sets the port that groups this alarm. With an affected MO class other than 1, the aggregate
     * class and numbers come from the affected fields; otherwise the source class is looked up in
     * portAggregation. When no aggregate class results, the base rule applies. Example: source
     * class pdh.E1 on slot 3, port 2 gives a PDHPort MOID made of that class's base OID followed
     * by 3.2.
     */
    @Override
    protected void setDefinedAggregation(AlarmNotification an, Trap trap, RID rid) {
        int slot = 0;
        int port = 0;
        String aggCl = null;

        // for connects own slotPort fetch
        if (dataHolder.getAffectedMoClass(trap) != 1) {

            slot = dataHolder.getAffectedSlotNumber(trap);
            port = dataHolder.getAffectedPortNumber(trap);

            aggCl = dataHolder.getAffectedMoClass(dataHolder.getAffectedMappingKey(trap));
        } else {
            slot = dataHolder.getSlotNumber(trap);
            port = dataHolder.getPortNumber(trap);

            // Assumes the source set on the base alarm is a MOID.
            MOID source = (MOID) an.getSource();
            aggCl = (String) portAggregation.get(source.getClassname());
        }

        if (aggCl == null) {
            super.setDefinedAggregation(an, trap, rid);
        } else {
            String oid = dataHolder.getBaseOid(aggCl);

            oid = oid + slot + "." + port;

            MOID portAgg = new MOID(aggCl, oid, rid);

            an.setDefinedAggregation(portAgg);
        }
    }

    /**
     * Class and OID prefix pairs, where each _C class goes with the _O prefix of the same name.
     * The WAN and LAN prefixes are identical strings, so only the class tells them apart.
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

    /**
     * Builds a MOID indexed as prefix followed by slot.port.cbklm, and returns null after logging
     * if slot or port is 0 or the cbklm value is absent. The trap's alarm point value picks the
     * class. Values 20, 18 and 16 return a VC12, VC3 or VC4 object, switched to the matching WAN
     * channel class when isWanChannel holds. Any other value keeps the bean and base OID passed
     * in, except as changed for 42 below. Example: point 20, slot 4, port 1, cbklm 1.1.1.2.3, not
     * WAN, gives vc12:4.1.1.1.1.2.3.
     */
    public MOID resolveCBKLMType(String refBean, Trap trap, RID rid, String oid) {

        int slotNr = dataHolder.getSlotNumber(trap);
        int portNr = dataHolder.getPortNumber(trap);
        String cbklm = getCBKLM(trap);

        if ((slotNr == 0) || (portNr == 0) || (cbklm == null)) {
            cat.error("OID_TYPE was cbklm, but got values: " + oid + slotNr + "." + portNr + "." + cbklm + " ("
                    + dataHolder.getMappingKey(trap) + ")");
            return null;
        }

        // Assumes the alarm point variable is present and holds an Integer.
        Integer tp = (Integer) trap.getVariableValue(dataHolder.getConstant("TRAP_ALARM_POINT"));

        // For point 42 the position of the first 0 in the cbklm text decides: no 0 selects the WAN
        // VC12 channel, a first 0 at index 6 selects the WAN VC3 channel, and any other position
        // keeps the passed class and prefix.
        if (tp.intValue() == 42) {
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
            }
        }

        if (tp.intValue() == 20) {
            String index = String.valueOf(slotNr) + "." + String.valueOf(portNr) + "." + cbklm;
            String baseOid = PDHVC12_O + index;
            MOID baseMOID = new MOID(PDHVC12_C, baseOid, rid);

            if (isWanChannel(trap)) {
                baseOid = WANVC12_O + index;

                return new MOID(WANVC12_C, baseOid, rid);
            } else {
                return baseMOID;
            }
        }

        if (tp.intValue() == 18) {
            String index = String.valueOf(slotNr) + "." + String.valueOf(portNr) + "." + cbklm;
            String baseOid = PDHVC3_O + index;
            MOID baseMOID = new MOID(PDHVC3_C, baseOid, rid);

            if (isWanChannel(trap)) {
                baseOid = WANVC3_O + index;

                return new MOID(WANVC3_C, baseOid, rid);
            } else {
                return baseMOID;
            }
        }

        if (tp.intValue() == 16) {
            String index = String.valueOf(slotNr) + "." + String.valueOf(portNr) + "." + cbklm;
            String baseOid = SDHVC4_O + index;
            MOID baseMOID = new MOID(SDHVC4_C, baseOid, rid);

            if (isWanChannel(trap)) {
                baseOid = WANVC4_O + index;

                return new MOID(WANVC4_C, baseOid, rid);
            } else {
                return baseMOID;
            }
        }

        return new MOID(refBean, oid + slotNr + "." + portNr + "." + cbklm, rid);
    }

    /**
     * True only when the slot is 3 or higher and the trap's affected MO class is not 1.
     */
    private boolean isWanChannel(Trap trap) {

        int slotNumber = dataHolder.getSlotNumber(trap);

        if (slotNumber >= 3) {
            return !(dataHolder.getAffectedMoClass(trap) == 1);
        }

        return false;
    }

    /**
     * Returns the cbklm variable as text, or null when it is missing or reads as all five parts
     * zero; callers treat null as absent.
     */
    public String getCBKLM(Trap trap) {
        Object value = trap.getVariableValue("axxConnectTrapAlarmCBKLM");
        if (value == null) {
            return null;
        }

        String strValue = value.toString();
        if (strValue.equals("0.0.0.0.0")) {
            return null;
        }

        return strValue;
    }

    /**
     * Starts from the base alarm and, only for power module sources, replaces its location with
     * one that keeps just the slot. For slot 2 the location text becomes PWR2, and other alarms
     * come back unchanged.
     */
    @Override
    protected AlarmNotification createAlarm(Trap trap, RID rid, MOID theSource, String almId) {
        AlarmNotification an = super.createAlarm(trap, rid, theSource, almId);
        
        // Power module alarms get a location shown as PWR<slot>.
        if (theSource.getClassname().equals(POWER_MODULE)) {
            // Assumes the base alarm already holds an AlarmLocation under LOCATION; the slot is
            // copied before the location is replaced.
            AlarmLocation oldLocation = (AlarmLocation) an.get(LOCATION);
            final int slot = oldLocation.getSlot();
            
            // An anonymous subclass so that only toString changes; the other two constructor
            // arguments are null.
            AlarmLocation newLocation = new AlarmLocation(slot, null, null) {
                private static final long serialVersionUID = 1L;

                @Override
                public String toString() {
                    int slot = getSlot();
                    return "PWR" + slot;
                }
            };
            an.setLocation(newLocation);
        }
        return an;
    }

}
