/*
 * Turns SNMP traps into alarm, event or protection-switch notifications, driven by an
 * SnmpTrapMapperData configuration container that the constructor looks up by id. mapTrap sorts
 * each trap into one kind. The matching map method checks that the trap has a configuration entry
 * and asks the subclass's resolveSource for a source MOID. The create method then fills the
 * notification from the trap and the configuration. The dataHolder, the shared sequence number
 * generator and the mapNatives flag are set once in the constructor and read by every create
 * method.
 */
package no.dravivio.il.snmp;

import java.util.Calendar;

import no.dravivio.common.Env;
import no.dravivio.common.config.ConfigContainerImpl;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.config.ConfigTypeManager;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.AlarmLocation;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.AlarmNotificationFactory;
import no.dravivio.mgt.notification.EventNotification;
import no.dravivio.mgt.notification.LayerRate;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.ProtectionSwitchNotification;
import no.dravivio.mgt.notification.SequenceNumberGenerator;
import no.dravivio.mgt.notification.Severity;

import org.apache.log4j.Category;

/**
 * Abstract base class for mapping SNMP traps to notifications.
 * <BR>Encapsulates common functionality that is shared by different
 * implementations.
 */
public abstract class AbstractTrapMapper extends ConfigContainerImpl implements TrapMapper {

	protected static Category cat = Category.getInstance("mgt.snmp.AbstractTrapMapper");
	
	/**
	 * Starts as true, but the constructor overwrites it from the environment through
	 * initMappingRules before any mapping happens.
	 */
	protected boolean mapNatives = true;
	protected SnmpTrapMapperData dataHolder = null;
	
	/**
	 * Specific trap types, compared only when the generic type is enterprise-specific.
	 */
	protected final static int TRAP_ALARM_RAISED = 1;
	protected final static int TRAP_ALARM_CLEARED = 2;
	protected final static int TRAP_ALARM_EVENT = 3;
	protected final static int TRAP_DEVICE_STATUS = 4;
	protected final static int TRAP_DEVICE_AVC = 5;

	public final static int DEFAULT = 1;
	public final static int S_TYPE = 2;
	public final static int P_TYPE = 3;
	public final static int SP_TYPE = 4;
	public final static int CBKLM_TYPE = 5;
	public final static int DCC_TYPE = 6;
	public final static int CON_S_TYPE = 7;
	public final static int CON_P_TYPE = 8;
	public final static int CON_CBKLM_TYPE = 9;
	
	protected SequenceNumberGenerator seqNrGenerator;

	public AbstractTrapMapper(String id) {
		super();
		// Reads only the environment, so it does not depend on dataHolder being set yet.
		initMappingRules();
		ConfigManager confmgr = ConfigManager.Default.lookup();
		ConfigTypeManager typemgr = confmgr.getTypeManager("trapcfg");
		// Every configuration lookup in the mapping methods goes through this container, so it
		// must be set before mapTrap is called.
		dataHolder = (SnmpTrapMapperData)typemgr.getContainer(id, true);
		seqNrGenerator = SequenceNumberGenerator.getInstance();
	}

	/**
	 * Subclasses turn the configured mbean name into a source MOID; a null result makes the create
	 * methods fall back to the configured default point for the RID.
	 */
	protected abstract MOID resolveSource(String mbean, Trap trap, RID rid);
	
	/**
	 * Maps the given trap to a notification.
	 * @return no.dravivio.mgt.notification.Notification
	 * @param trap no.dravivio.il.snmp.Trap
	 */
	public Notification mapTrap(Trap trap, RID rid) {
		// Null input gives a null notification instead of an exception, so callers must handle
		// null.
		if(trap == null || rid == null) {
			cat.error("Illegal argument.");
			return null;
		}
		
		// This check must come first, because isAlarm returns true for enterprise-specific type 5
		// and would otherwise map AVCs as alarms.
		if (isAvc(trap)) return null;

		// Alarm is tested before protection switch: for generic 6, specific 3 with isEventAsAlarm
		// true, an alarm results even if isEventAsPSEvent is also true.
		if(isAlarm(trap)) return mapAlarm(trap, rid);
		if(isPSEvent(trap)) return mapPSEvent(trap, rid);
		return mapEvent(trap, rid);
	}
	
	/**
	 * Checks whether the given SNMP trap is an AVC (Attribute Value Change).
	 * @return boolean
	 * @param trap no.dravivio.il.snmp.Trap
	 */
	protected boolean isAvc(Trap trap) {
		// AVC traps are identified by generic type 6, spef. type 5
		if(trap.getGenericTrapType() == SnmpConstants.ENTERPRISESPECIFIC) {
			return trap.getSpecificTrapType() == TRAP_DEVICE_AVC;
		}
		return false;
	}

	/**
	 * Checks whether a given trap should be treated as an alarm or not.
	 * <BR>Traps with specific type 4 are never an alarm; traps with specific
	 * type 3 are only an alarm when explicitly defined as an alarm.
	 * @return boolean
	 * @param t no.dravivio.il.snmp.Trap
	 */
	protected boolean isAlarm(Trap t) {
		// check definition if generic 6
		if(t.getGenericTrapType() == SnmpConstants.ENTERPRISESPECIFIC) {
			if(t.getSpecificTrapType() == TRAP_ALARM_EVENT) {
				return dataHolder.isEventAsAlarm(t);
			}
			else if(t.getSpecificTrapType() == TRAP_DEVICE_STATUS) return false;
		}
		// Every non-enterprise-specific trap, and every enterprise-specific type other than 3 and
		// 4 (for example 1 or 2), counts as an alarm.
		return true;
	}
	
	protected boolean isPSEvent(Trap t) {
		if(t.getGenericTrapType() == SnmpConstants.ENTERPRISESPECIFIC) {
			if(t.getSpecificTrapType() == TRAP_ALARM_EVENT) {
				return dataHolder.isEventAsPSEvent(t);
			}
		}
		return false;
	}

	/**
	 * Map the Trap object to an AlarmNotofication object.
	 * @return no.dravivio.mgt.notification.AlarmNotification
	 * @param t no.dravivio.il.snmp.Trap
	 */
	protected AlarmNotification mapAlarm(Trap t, RID rid) {
		// check for mapping 
		if(!dataHolder.hasAlarmMapping(t)) {
			// special case: trap/native id is listed as event...
			if(!dataHolder.hasEventMapping(t)) {
				cat.error("Unable to map alarm, no entry found for key "
					+ dataHolder.getMappingKey(t));
				cat.error(t.debugToString());
			}
			else {
				cat.error("Alarm was defined as event in config (" + dataHolder.getMappingKey(t) + ")");
			}
			// Even without a mapping an alarm is still produced, with the fixed id "1.1.1" and a
			// null source that createAlarm replaces with the default point.
			return createAlarm(t, rid, null, "1.1.1");
		}
		
		MOID theSource = resolveSource(dataHolder.getAlarmMBean(t), t, rid);

		return createAlarm(t, rid, theSource, dataHolder.getAlarmId(t));
	}
	
	protected AlarmNotification createAlarm(Trap t, RID rid, MOID theSource, String almId) {
		if(theSource == null) {
			// Only the fallback point passes through the subclass hook; a source from
			// resolveSource is used unchanged.
			theSource = dataHolder.getDefaultAlarmPoint(rid);
			theSource = additionalAlarmPointInfo(t, theSource);
		}
			
		// Each notification takes the next number from the shared generator, so numbers are drawn
		// in creation order across alarms and events.
		AlarmNotification an = AlarmNotificationFactory.createNotification(
			theSource, seqNrGenerator.getSequnceNumber());

		an.setSeverity(getSeverity(t));
		an.setAlarmId(almId);
		an.setProbCauseQual(dataHolder.getDescription(t));
		if(mapNatives) {	
			an.setNativeValues(dataHolder.getNativeValues(t));
		}
		// The EMS timestamp is local wall-clock milliseconds at mapping time, while the NE
		// timestamp comes from the trap through the configuration.
		an.setEmsTimeStamp(Calendar.getInstance().getTime().getTime());
		an.setNeTimeStamp(dataHolder.getTimeStamp(t));
		setLocation(an, t, rid);
		// By this point theSource is either the resolved MOID or the fallback point, and
		// setLayerRate may fall back on it.
		setLayerRate(an, t, theSource);
		setMeMoid(an, t, rid);

		setDefinedAggregation(an, t, rid);
		
		setAdditionalText(an, t);

		// The configured constant names the varbind holding the NE's own sequence number; if that
		// varbind is absent, the NE sequence number is left unset.
		Number val = (Number)t.getVariableValue(dataHolder.getConstant("NE_SEQ_NUMBER"));
		if(val != null) {
			an.setNeSequenceNumber(val.longValue());
		}
		
		return an;
	}
	
	/**
	 * Tries to fit the trap's additional text to the notification.
	 */
	protected void setAdditionalText(AlarmNotification an, Trap t) {
		String add_txt_key;
		// If the constant lookup fails, a warning is logged and the alarm is still returned, just
		// without additional text.
		try {
			add_txt_key = dataHolder.getConstant("TRAP_ALARM_ADDITIONAL_TEXT");
		} catch(Exception e) {
			cat.warn("Unable to set additional text field.", e);
			add_txt_key = null;
		}

		if(add_txt_key != null) {
			Object add_obj = t.getVariableValue(add_txt_key);
			if(add_obj != null) {
				String add_txt = add_obj.toString();
				// An empty varbind string leaves the additional text unset rather than setting it
				// to "".
				if(add_txt.length() > 0) {
					an.setAdditionalText(add_txt);
				}
			}
		}
	}
	
	protected void setDefinedAggregation(AlarmNotification an, Trap t, RID rid) {
		// The aggregation is the notification's own source, so setSource must already have
		// happened through the factory.
		MOID source = (MOID)an.getSource();
		an.setDefinedAggregation(source);
	}

	protected void setLocation(AlarmNotification an, Trap t, RID rid) {
		int 	slot = 0,
				port = 0;
		
		// if alarm applies to a lower class than NE, resolve its id
		// otherwise use the slot & port for NE id.
		if(dataHolder.getAffectedMoClass(t) > 1) {
			slot = dataHolder.getAffectedSlotNumber(t);
			port = dataHolder.getAffectedPortNumber(t);
		}
		else {
			slot = dataHolder.getSlotNumber(t);
			port = dataHolder.getPortNumber(t);
		}
		// This returns null here, so the location carries no CBKLM unless a subclass overrides
		// getCBKLM.
		String cbklm = getCBKLM(t);
		
		an.setLocation(new AlarmLocation(slot, port, cbklm));	
	}
	
	protected void setLayerRate(AlarmNotification an, Trap t, MOID resolvedSrc) {
		LayerRate lr = null;
		int lr_val = dataHolder.getLayerRate(t);
		// A configured value of 0 or less, or one that from_short rejects, leaves lr null, so the
		// layer rate stored for the resolved source is used instead.
		if(lr_val > 0) {
			try {
				lr = LayerRate.from_short((short)lr_val);
			}
			catch(IllegalArgumentException iae) {
				cat.warn("Unable to resolve LayerRate:" + iae.getMessage());
			}
		}
		
		if(lr == null) {
			lr = dataHolder.getLayerRate(resolvedSrc);
		}

		an.setLayerRate(lr);
	}
	
	protected void setMeMoid(AlarmNotification an, Trap t, RID rid) {
		an.setMeMoid(dataHolder.getRootMoid(rid));
	}
	
	protected Severity getSeverity(Trap t) {
		return dataHolder.getSeverity(t);
	}
	
	protected String getCBKLM(Trap t) {
		///TODO: Implement CBKLM support!
		return null;
	}
	
	protected Notification mapEvent(Trap t, RID rid) {
		if(!dataHolder.hasEventMapping(t)) {
			// special case: trap/native id is listed as alarm...
			if(!dataHolder.hasAlarmMapping(t)) {
				cat.error("Unable to map event, no entry found for key "
					+ dataHolder.getMappingKey(t));
			}
			else {
				cat.error("Event was defined as alarm in configuration (" + dataHolder.getMappingKey(t) + ")");
			}
			// An unmapped event still produces an EventNotification with the fixed id "2.1.1" and
			// the default event point.
			return createEvent(t, rid, null, "2.1.1");
		}
		
		MOID theSource = resolveSource(dataHolder.getEventMBean(t), t, rid);

		return createEvent(t, rid, theSource, dataHolder.getEventId(t));
	}
	
	protected EventNotification createEvent(Trap t, RID rid, MOID source, String evId) {
		if(source == null) {
			source = dataHolder.getDefaultEventPoint(rid);
			source = additionalEventPointInfo(t, source);
		}

		long seq = seqNrGenerator.getSequnceNumber();
		String descr = dataHolder.getDescription(t);

		EventNotification en = new EventNotification(source, seq);
		en.setEventId(evId);
		en.setDescription(descr);
		en.setEmsTimeStamp(Calendar.getInstance().getTime().getTime());
  en.setNeTimeStamp(dataHolder.getTimeStamp(t));
  
		if(mapNatives) {
			en.setNativeValues(dataHolder.getNativeValues(t));
		}
		MOID rootMoid = dataHolder.getRootMoid(rid);
		// Unlike setMeMoid for alarms, the event's managed-element MOID also passes through the
		// subclass hook.
		rootMoid = additionalEventPointInfo(t, rootMoid);
		en.setMeMoid(rootMoid);
		
		Integer val = (Integer)t.getVariableValue(dataHolder.getConstant("NE_SEQ_NUMBER"));
		if(val != null) {
			en.setNeSequenceNumber(val.longValue());
		}
		
		return en;
	}
	
	protected Notification mapPSEvent(Trap t, RID rid) {
		if(!dataHolder.hasPSEventMapping(t)) {
			// special case: trap/native id is listed as alarm or event...
			if(!dataHolder.hasAlarmMapping(t) && !dataHolder.hasEventMapping(t)) {
				cat.error("Unable to map protection switch event, no entry found for key "
					+ dataHolder.getMappingKey(t));
			}
			else if(dataHolder.hasAlarmMapping(t)) {
				cat.error("Protection switch event was defined as alarm in configuration (" + dataHolder.getMappingKey(t) + ")");
			}
			else if(dataHolder.hasEventMapping(t)) {
				cat.error("Protection switch event was defined as event in configuration (" + dataHolder.getMappingKey(t) + ")");
			}
			// The fallback protection-switch notification uses the fixed switch id "2.50.1".
			return createPSEvent(t, rid, null, "2.50.1");
		}
		
		MOID theSource = resolveSource(dataHolder.getPSEventMBean(t), t, rid);

		return createPSEvent(t, rid, theSource, dataHolder.getPSEventId(t));
	}
	
	protected ProtectionSwitchNotification createPSEvent(Trap t, RID rid, MOID source, String evId) {
		if(source == null) {
			source = dataHolder.getDefaultEventPoint(rid);
			source = additionalEventPointInfo(t, source);
		}

		long seq = seqNrGenerator.getSequnceNumber();
		String descr = dataHolder.getDescription(t);

		ProtectionSwitchNotification psn = new ProtectionSwitchNotification(source, seq);
		psn.setSwitchId(evId);
		psn.setDescription(descr);
		// The switch type comes only from the configuration, never directly from the trap.
		psn.setSwitchType(dataHolder.getPSType(t));
		psn.setEmsTimeStamp(Calendar.getInstance().getTime().getTime());
  	psn.setNeTimeStamp(dataHolder.getTimeStamp(t));
  
		if(mapNatives) {
			psn.setNativeValues(dataHolder.getNativeValues(t));
		}
		MOID rootMoid = dataHolder.getRootMoid(rid);
		rootMoid = additionalEventPointInfo(t, rootMoid);
		psn.setMeMoid(rootMoid);
		
		Integer val = (Integer)t.getVariableValue(dataHolder.getConstant("NE_SEQ_NUMBER"));
		if(val != null) {
			psn.setNeSequenceNumber(val.longValue());
		}
		
		return psn;
	}
	
	/**
	 * Define additional resolve info.
	 * <BR>Meant to be overridden by subclasses
	 */
	protected MOID additionalAlarmPointInfo(Trap t, MOID alPoint) {
		// The default hook returns the point unchanged; subclasses can refine the fallback point
		// from trap contents.
		return alPoint;
	}
	
	protected MOID additionalEventPointInfo(Trap t, MOID evPoint) {
		return evPoint;
	}
	
	/**
	 * Reads from the environment whether native values should be mapped.
	 */
	private void initMappingRules() {
		// Setting the environment flag to true stops native values from being copied into any
		// notification type.
		mapNatives = !Env.getInstance().getBoolean("trapmapping.excludeNativeValues");
	}
}
