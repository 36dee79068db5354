package no.dravivio.il.snmp;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.LayerRate;
import no.dravivio.mgt.notification.Severity;

/**
 * The "trapcfg" configuration of one trap mapper (read by xml.TrapConfigLoader): constants, the
 * managed object classes (MO classes) the NE reports alarms against, and the alarm, event and
 * protection switch mappings keyed by mapping key.
 * <p>
 * The constants name the trap variables: TRAP_ALARM_POINT (MO class), TRAP_ALARM_ID (native alarm
 * number), TRAP_SLOT_NUMBER, TRAP_PORT_NUMBER, TRAP_SEVERITY, TRAP_DESCRIPTION,
 * TRAP_LAYER_RATE, TRAP_AFFECTED_MO_CLASS, TRAP_AFFECTED_SLOT_NUMBER,
 * TRAP_AFFECTED_PORT_NUMBER; and the fixed objects: ROOT_CLASS/ROOT_OID,
 * DEFAULT_ALARM_CLASS/DEFAULT_ALARM_OID and DEFAULT_EVENT_CLASS/DEFAULT_EVENT_OID (both default
 * to the root).
 * <p>
 * The mapping key of a trap is "&lt;MO class&gt;:&lt;native alarm id&gt;", or
 * "&lt;generic type&gt;:&lt;specific type&gt;" when TRAP_ALARM_POINT is not configured.
 */
public class SnmpTrapMapperData extends ConfigContainerImpl {

    private static Logger log = Logger.getLogger();

    /** One configured MO class: the MBean class, its base object id, OID type and layer rate. */
    static class MoClass {
        String className;
        String baseOid;
        int oidType;
        int layerRate;
    }

    /** One alarm, event or protection switch mapping. */
    static class Mapping {
        String mbean;
        String id;
        String description;
        boolean asAlarm;
        boolean asPSEvent;
        String psType;
    }

    private Map<String, String> constants = new HashMap<String, String>();
    private Map<String, MoClass> moClassById = new LinkedHashMap<String, MoClass>();
    private Map<String, MoClass> moClassByClass = new HashMap<String, MoClass>();
    private Map<String, Mapping> alarms = new HashMap<String, Mapping>();
    private Map<String, Mapping> events = new HashMap<String, Mapping>();
    private Map<String, Mapping> psEvents = new HashMap<String, Mapping>();

    public void addConstant(String name, String value) {
        constants.put(name, value);
    }

    /**
     * @param id the MO class number the NE uses
     * @param className the MBean class
     * @param baseOid the object id prefix of its MBeans
     * @param oidType how the object id goes on: 1 base only, 2 slot, 3 port, 4 slot.port, 5
     *        CBKLM, 6 DCC
     * @param layerRate the layer rate of alarms on it, 0 for none
     */
    public void addMoClass(String id, String className, String baseOid, int oidType, int layerRate) {
        MoClass mc = new MoClass();
        mc.className = className;
        mc.baseOid = (baseOid == null) ? "" : baseOid;
        mc.oidType = oidType;
        mc.layerRate = layerRate;
        moClassById.put(id, mc);
        if (className != null && !moClassByClass.containsKey(className)) {
            moClassByClass.put(className, mc);
        }
    }

    public void addAlarm(String key, String mbean, String id, String description) {
        alarms.put(key, mapping(mbean, id, description));
    }

    public void addEvent(String key, String mbean, String id, String description, boolean asAlarm, boolean asPSEvent) {
        Mapping m = mapping(mbean, id, description);
        m.asAlarm = asAlarm;
        m.asPSEvent = asPSEvent;
        events.put(key, m);
    }

    public void addPSEvent(String key, String mbean, String id, String description, String type) {
        Mapping m = mapping(mbean, id, description);
        m.psType = type;
        psEvents.put(key, m);
    }

    private static Mapping mapping(String mbean, String id, String description) {
        Mapping m = new Mapping();
        m.mbean = mbean;
        m.id = id;
        m.description = description;
        return m;
    }

    /**
     * @return the constant, or null when it is not configured
     */
    public String getConstant(String name) {
        ensureInitialized();
        return constants.get(name);
    }

    // ---------------------------------------------------------------- keys

    public String getMappingKey(Trap t) {
        String point = getConstant("TRAP_ALARM_POINT");
        if (point == null) {
            return t.getGenericTrapType() + ":" + t.getSpecificTrapType();
        }
        return t.getVariableValue(point) + ":" + t.getVariableValue(getConstant("TRAP_ALARM_ID"));
    }

    /**
     * Like getMappingKey, with the affected MO class in place of the MO class.
     */
    public String getAffectedMappingKey(Trap t) {
        return getAffectedMoClass(t) + ":" + t.getVariableValue(getConstant("TRAP_ALARM_ID"));
    }

    // ---------------------------------------------------------------- mappings

    public boolean hasAlarmMapping(Trap t) {
        ensureInitialized();
        return alarms.containsKey(getMappingKey(t));
    }

    public boolean hasEventMapping(Trap t) {
        ensureInitialized();
        return events.containsKey(getMappingKey(t));
    }

    public boolean hasPSEventMapping(Trap t) {
        ensureInitialized();
        return psEvents.containsKey(getMappingKey(t));
    }

    /**
     * @return true when the event mapping of an "alarm event" trap marks it as alarm
     */
    public boolean isEventAsAlarm(Trap t) {
        Mapping m = events.get(getMappingKey(t));
        return m != null && m.asAlarm;
    }

    public boolean isEventAsPSEvent(Trap t) {
        Mapping m = events.get(getMappingKey(t));
        return (m != null && m.asPSEvent) || hasPSEventMapping(t);
    }

    public String getAlarmMBean(Trap t) {
        return field(alarms, t).mbean;
    }

    public String getAlarmId(Trap t) {
        return field(alarms, t).id;
    }

    public String getEventMBean(Trap t) {
        return field(events, t).mbean;
    }

    public String getEventId(Trap t) {
        return field(events, t).id;
    }

    public String getPSEventMBean(Trap t) {
        return field(psEvents, t).mbean;
    }

    public String getPSEventId(Trap t) {
        return field(psEvents, t).id;
    }

    public String getPSType(Trap t) {
        return field(psEvents, t).psType;
    }

    private Mapping field(Map<String, Mapping> map, Trap t) {
        ensureInitialized();
        Mapping m = map.get(getMappingKey(t));
        return (m == null) ? new Mapping() : m;
    }

    /**
     * The description of the trap's mapping, else the trap's description variable.
     */
    public String getDescription(Trap t) {
        ensureInitialized();
        String key = getMappingKey(t);
        Mapping m = alarms.get(key);
        if (m == null) {
            m = events.get(key);
        }
        if (m == null) {
            m = psEvents.get(key);
        }
        if (m != null && m.description != null) {
            return m.description;
        }
        Object d = t.getVariableValue(getConstant("TRAP_DESCRIPTION"));
        return (d == null) ? null : d.toString();
    }

    // ---------------------------------------------------------------- trap values

    /**
     * The trap's variables as text, in trap order, for the notification's native values.
     */
    public Map getNativeValues(Trap t) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        String[] oids = t.getVariableOids();
        Object[] vals = t.getVariableValues();
        for (int i = 0; i < oids.length; i++) {
            values.put(oids[i], (i < vals.length && vals[i] != null) ? vals[i].toString() : "");
        }
        return values;
    }

    public long getTimeStamp(Trap t) {
        return t.getTimeStamp().getTime();
    }

    /**
     * A clear trap (enterprise specific type 2) is cleared; otherwise the severity variable
     * decides, and a trap without one is indeterminate.
     */
    public Severity getSeverity(Trap t) {
        if (t.getGenericTrapType() == SnmpConstants.ENTERPRISESPECIFIC && t.getSpecificTrapType() == SnmpConstants.TRAP_ALARM_CLEARED) {
            return Severity.SEVERITY_CLEARED;
        }
        int value = intVariable(t, "TRAP_SEVERITY");
        if (value <= 0) {
            return Severity.SEVERITY_INDETERMINATE;
        }
        try {
            return Severity.from_int(value);
        } catch (RuntimeException e) {
            log.warn("Unknown severity " + value + " in " + getMappingKey(t));
            return Severity.SEVERITY_INDETERMINATE;
        }
    }

    public int getNativeAlarmPoint(Trap t) {
        return intVariable(t, "TRAP_ALARM_POINT");
    }

    public int getSlotNumber(Trap t) {
        return intVariable(t, "TRAP_SLOT_NUMBER");
    }

    public int getPortNumber(Trap t) {
        return intVariable(t, "TRAP_PORT_NUMBER");
    }

    /**
     * @return the affected MO class number; 1 (the NE itself) when the trap has none
     */
    public int getAffectedMoClass(Trap t) {
        int v = intVariable(t, "TRAP_AFFECTED_MO_CLASS");
        return (v == 0) ? 1 : v;
    }

    public int getAffectedSlotNumber(Trap t) {
        return intVariable(t, "TRAP_AFFECTED_SLOT_NUMBER");
    }

    public int getAffectedPortNumber(Trap t) {
        return intVariable(t, "TRAP_AFFECTED_PORT_NUMBER");
    }

    /**
     * @return the layer rate the trap reports, 0 when none
     */
    public int getLayerRate(Trap t) {
        return intVariable(t, "TRAP_LAYER_RATE");
    }

    private int intVariable(Trap t, String constant) {
        String name = getConstant(constant);
        if (name == null) {
            return 0;
        }
        Object v = t.getVariableValue(name);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v != null) {
            try {
                return Integer.parseInt(v.toString().trim());
            } catch (NumberFormatException e) {
                log.debug("Not a number: " + name + "=" + v);
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- MO classes

    /**
     * @param affectedMappingKey a key of getAffectedMappingKey
     * @return the MBean class of the key's MO class, or null
     */
    public String getAffectedMoClass(String affectedMappingKey) {
        ensureInitialized();
        String id = affectedMappingKey;
        int idx = id.indexOf(':');
        if (idx != -1) {
            id = id.substring(0, idx);
        }
        MoClass mc = moClassById.get(id);
        return (mc == null) ? null : mc.className;
    }

    /**
     * @return the object id prefix of the MBean class, "" when not configured
     */
    public String getBaseOid(String className) {
        ensureInitialized();
        MoClass mc = moClassByClass.get(className);
        return (mc == null) ? "" : mc.baseOid;
    }

    /**
     * @return the OID type of the MBean class, 1 (base only) when not configured
     */
    public int getOidType(String className) {
        ensureInitialized();
        MoClass mc = moClassByClass.get(className);
        return (mc == null) ? 1 : mc.oidType;
    }

    /**
     * @return the layer rate configured for the source's class, or null
     */
    public LayerRate getLayerRate(MOID source) {
        ensureInitialized();
        if (source == null) {
            return null;
        }
        MoClass mc = moClassByClass.get(source.getClassname());
        if (mc == null || mc.layerRate <= 0) {
            return null;
        }
        try {
            return LayerRate.from_short((short) mc.layerRate);
        } catch (IllegalArgumentException e) {
            log.warn("Unknown layer rate " + mc.layerRate + " for " + mc.className);
            return null;
        }
    }

    // ---------------------------------------------------------------- fixed objects

    public MOID getRootMoid(RID rid) {
        return moid("ROOT_CLASS", "ROOT_OID", rid);
    }

    public MOID getDefaultAlarmPoint(RID rid) {
        MOID m = moid("DEFAULT_ALARM_CLASS", "DEFAULT_ALARM_OID", rid);
        return (m == null) ? getRootMoid(rid) : m;
    }

    public MOID getDefaultEventPoint(RID rid) {
        MOID m = moid("DEFAULT_EVENT_CLASS", "DEFAULT_EVENT_OID", rid);
        return (m == null) ? getRootMoid(rid) : m;
    }

    private MOID moid(String classKey, String oidKey, RID rid) {
        String cl = getConstant(classKey);
        String oid = getConstant(oidKey);
        if (cl == null || oid == null) {
            return null;
        }
        return new MOID(cl, oid, rid);
    }

    public void clear() {
        super.clear();
        if (constants != null) {
            constants.clear();
            moClassById.clear();
            moClassByClass.clear();
            alarms.clear();
            events.clear();
            psEvents.clear();
        }
    }
}
