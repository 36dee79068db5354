/*
 * Turns incoming SNMP traps into management notifications for a resource id. Enterprise-specific
 * reachability traps become state-change notifications built here. Every other trap goes to a
 * delegate mapper picked by enterprise, and processTrap then fills missing alarm or event fields
 * from the notification dictionary. Delegates are created by addTrapMapper and kept beside named
 * string constants, which give the root managed-object class and id and the extra trap OIDs; clear
 * empties both maps.
 */
package no.dravivio.il.snmp;

import java.lang.reflect.Constructor;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationDictionary;
import no.dravivio.mgt.notification.SequenceNumberGenerator;
import no.dravivio.mgt.notification.StateChangeNotification;

import org.apache.log4j.Category;

public class SnmpTrapMapper extends ConfigContainerImpl implements TrapMapper {
	protected static Category cat = Category.getInstance("mgt.snmp.SnmpTrapMapper");
	/**
	 * Maps an enterprise string to its delegate TrapMapper; the key "default" holds the mapper for
	 * traps with no enterprise.
	 */
	private Map MAPPERS = new HashMap();
	/**
	 * Named settings read here: ROOT_CLASS and ROOT_OID build the root MOID, and ADDITIONAL_OIDS
	 * is a comma-separated list.
	 */
	private Map CONSTANTS_MAP = new HashMap();
	protected SequenceNumberGenerator seqNrGenerator;

	public SnmpTrapMapper() {
		super();
		seqNrGenerator = SequenceNumberGenerator.getInstance();
	}

	@Override
	public Notification mapTrap(Trap trap, RID ridName) {
		ensureInitialized();
		Notification note = null;

		// A null trap or resource id only logs an error, and null is returned.
		if (trap != null && ridName != null) {
			switch (trap.getGenericTrapType()) {
			case SnmpConstants.ENTERPRISESPECIFIC:
				// State change traps: -9999 disconnected, -9998 connected
				switch (trap.getSpecificTrapType()) {
				case SnmpConstants.DEVICE_UNREACHABLE:
				case SnmpConstants.DEVICE_REACHED:
					note = mapStateChange(trap, ridName);
					break;
				}
				break;
			}
			if (note != null) {
				return note;
			}

			TrapMapper mapper = null;

			// Only a trap with no enterprise uses the default mapper; a trap whose enterprise has
			// no registered mapper gets no fallback and yields null.
			if (trap.getEnterprise() == null) {
				mapper = (TrapMapper) (MAPPERS.get("default"));
				if (mapper == null) {
					cat.error("No default mapper defined");
				}
			} else {
				mapper = (TrapMapper) (MAPPERS.get(trap.getEnterprise()));
			}
			if (mapper != null) {
				note = processTrap(mapper, trap, ridName);
			} else {
				cat.warn("No mapper found for enterprise " + trap.getEnterprise() + "\n" + trap.debugToString());
			}
		} else {
			cat.error("Illegal argument.");
		}

		return note;
	}

	/**
	 * If an alarm lacks its id, type or probable cause, or the cause is empty, all three derived
	 * fields are replaced. They come from the dictionary entry for the alarm id, or, with no
	 * entry, become cause "unknown", type "process" and not clearable. An event with a missing or
	 * empty id or type takes its type from the dictionary, or "equip" by default. Other
	 * notification types pass through unchanged.
	 */
	public Notification processTrap(TrapMapper tm, Trap trap, RID rid) {
		Notification tmpNotification = tm.mapTrap(trap, rid);
		if (tmpNotification != null) {
			switch (tmpNotification.getTypeId()) {
			case AlarmNotification.TYPE_ID: {
				AlarmNotification alarm = (AlarmNotification) tmpNotification;
				if (alarm.getAlarmId() == null || alarm.getAlarmType() == null || alarm.getProbableCause() == null
						|| alarm.getProbableCause().length() <= 0) {
					if (NotificationDictionary.getInstance().getDescription(alarm.getAlarmId()) == null) {
						cat.error("Alarm " + alarm.getAlarmId() + " not found in TrapDef!");
						alarm.setProbableCause("unknown");
						alarm.setAlarmType("process");
						alarm.setClearable(false);
					} else {
						alarm.setProbableCause(NotificationDictionary.getInstance().getDescription(alarm.getAlarmId()));
						alarm.setAlarmType(NotificationDictionary.getInstance().getType(alarm.getAlarmId()));
						alarm.setClearable(NotificationDictionary.getInstance().getIsClearable(alarm.getAlarmId()));
					}
				}
				return alarm;
			}
			case EventNotification.TYPE_ID: {
				EventNotification event = (EventNotification) tmpNotification;
				if (event.getEventId() == null || event.getEventId().length() <= 0 || event.getEventType() == null
						|| event.getEventType().length() <= 0) {
					if (!NotificationDictionary.getInstance().hasConfigEntry(event.getEventId())) {
						// Unknown ids starting with "89.89." still get the default type but are
						// not logged.
						if (event.getEventId() == null || !event.getEventId().startsWith("89.89.")) {
							cat.error("Event " + event.getEventId() + " not found in TrapDef!");
						}
						event.setEventType("equip");
					} else {
						event.setEventType(NotificationDictionary.getInstance().getType(event.getEventId()));
					}
				}
				return event;
			}
			default:
				break;
			}
		}
		return tmpNotification;
	}

	/**
	 * InSynch is always false; Connected is false for unreachable and true for reached. Source and
	 * ME MOID both come from getRootMoid, so both are null when the root constants are missing.
	 * The EMS timestamp is the current time in milliseconds, and the NE timestamp is the trap's
	 * own time.
	 */
	protected StateChangeNotification mapStateChange(Trap trap, RID rname) {
		// Determine state change reason.
		AttributeList attrList = new AttributeList();
		Attribute isInSynch = new Attribute("InSynch", false);
		Attribute isConnected = null;

		if (trap.getSpecificTrapType() == SnmpConstants.DEVICE_UNREACHABLE)
			isConnected = new Attribute("Connected", false);
		else if (trap.getSpecificTrapType() == SnmpConstants.DEVICE_REACHED)
			isConnected = new Attribute("Connected", true);
		else {
			cat.error("BaseTrapMapper.mapStateChange: Unknown specificTrapType.("
					+ trap.getSpecificTrapType() + ")");
			return null;
		}

		attrList.add(isInSynch);
		attrList.add(isConnected);

		// Each state change uses the next number from the shared sequence generator.
		long seq = seqNrGenerator.getSequnceNumber();
		MOID theSource = getRootMoid(rname);

		StateChangeNotification retVal = new StateChangeNotification(theSource,
				seq, attrList);

		retVal.setMeMoid(getRootMoid(rname));
		retVal.setEmsTimeStamp(Calendar.getInstance().getTime().getTime());
		retVal.setNeTimeStamp(trap.getTimeStamp().getTime());

		return retVal;
	}

	/**
	 * Logs and returns null unless both ROOT_CLASS and ROOT_OID are set.
	 */
	public MOID getRootMoid(RID rname) {
		ensureInitialized();
		String defClass = (String) CONSTANTS_MAP.get("ROOT_CLASS");
		if (defClass == null) {
			cat.error("createDefaultAlarm:No default class found. ROOT_CLASS");
			return null;
		}
		String defOid = (String) CONSTANTS_MAP.get("ROOT_OID");
		if (defOid == null) {
			cat.error("createDefaultAlarm:No default class found. ROOT_OID");
			return null;
		}

		return new MOID(defClass, defOid, rname);
	}

	/**
	 * StringTokenizer skips empty tokens and does not trim, so "a,,b" gives {"a","b"} and "a, b"
	 * gives {"a"," b"}; with no ADDITIONAL_OIDS the result is an empty array.
	 */
	public String[] getAdditionalTrapOids() {
		String oids = (String) CONSTANTS_MAP.get("ADDITIONAL_OIDS");
		if (oids != null) {
			StringTokenizer token = new StringTokenizer(oids, ",");
			String retval[] = new String[token.countTokens()];
			int cnt = 0;
			while (token.hasMoreTokens()) {
				retval[cnt] = token.nextToken();
				cnt++;
			}
			return retval;
		} else {
			return new String[0];
		}
	}

	@Override
	public void clear() {
		super.clear();
		if (CONSTANTS_MAP != null) {
			CONSTANTS_MAP.clear();
		}
		if (MAPPERS != null) {
			MAPPERS.clear();
		}
	}

	/**
	 * A repeated key replaces the earlier value.
	 */
	public void addConstant(String key, String val) {
		if (CONSTANTS_MAP == null)
			CONSTANTS_MAP = new HashMap();
		CONSTANTS_MAP.put(key, val);
	}

	public String getConstant(String key) {
		if (CONSTANTS_MAP != null) {
			return (String) CONSTANTS_MAP.get(key);
		} else {
			return null;
		}
	}

	/**
	 * The class needs a public constructor taking one String, which receives cfg. When isDefault
	 * is set, only the first such mapper becomes the default, and later ones only log a warning.
	 * Any exception from loading or construction is caught and printed, and then no mapper is
	 * stored.
	 */
	public void addTrapMapper(String enterprise, String className, String cfg, SnmpTrapMapperData parentContainer,
			boolean isDefault) {
		if (MAPPERS == null)
			MAPPERS = new HashMap();
		try {
			Class cl = Class.forName(className);

			Class sigs[] = new Class[1];
			sigs[0] = String.class;
			Constructor constructor = cl.getConstructor(sigs);
			Object[] cnfg = new Object[1];
			cnfg[0] = cfg;
			TrapMapper theMapper = (TrapMapper) constructor.newInstance(cnfg);

			if (theMapper != null) {
				MAPPERS.put(enterprise, theMapper);
				if (isDefault) {
					if (MAPPERS.get("default") == null) {
						MAPPERS.put("default", theMapper);
					} else {
						cat.warn("Default mapper allready defined!");
					}
				}
			} else {
				cat.error("Unable to create TrapMapper : " + className + "," + cfg + "," + enterprise);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
