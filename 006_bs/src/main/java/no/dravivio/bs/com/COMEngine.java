/*
 * Defines the string keys used by the COM workflow engine: the workflow id, activity ids,
 * protection labels and the attribute names under which network element values are stored and
 * read. COMEngineImpl implements this interface and uses these constants without qualification.
 * For example, it returns WORKFLOW_ID as its process definition name and reads ATT_ALL_SLOTS,
 * ATT_INSTALLED_MODULE and ATT_SERVICE_STATE to build a configuration summary. All values are
 * plain strings, so two constants with the same text refer to the same entry. Apart from what it
 * inherits from WFEngine, the interface declares no methods.
 */
package no.dravivio.bs.com;

import no.dravivio.im.common.wfm.WFEngine;

public interface COMEngine extends WFEngine {
  /**
   * COMEngineImpl.getProcessDefinitionName returns this value, so changing it changes the process
   * definition name the engine reports.
   */
  public static final String WORKFLOW_ID = "COM";

  /**
   * Activity identifiers. The _METRO and _VINES variants have their own strings, so a check with
   * equals against a base id such as ACT_BASIC_SETUP does not match them.
   */
  public static final String ACT_BASIC_SETUP = "BASIC_SETUP";
  public static final String ACT_BASIC_SETUP_METRO = "BASIC_SETUP_METRO";
  public static final String ACT_SERVICE_MODULE_SETUP = "SERVICE_MODULE_SETUP";
  public static final String ACT_SERVICE_MODULE_SETUP_VINES = "SERVICE_MODULE_SETUP_VINES";
  public static final String ACT_INTERFACE_MODULE_SETUP_METRO = "INTERFACE_MODULE_SETUP_METRO";
  public static final String ACT_INTERFACE_MODULE_SETUP_VINES = "INTERFACE_MODULE_SETUP_VINES";
  public static final String ACT_MODULE_SETUP = "MODULE_SETUP";
  public static final String ACT_SYNCHRONIZATION = "SYNCHRONIZATION";
  public static final String ACT_SIMPLE_SYNCHRONIZATION = "SIMPLE_SYNCHRONIZATION";
  public static final String ACT_LIC_DOWNLOAD = "LIC_DOWNLOAD";

  /**
   * ACT_MASTER_ALARM_REPORTING has the same text as the attribute key ATT_MASTER_ALARM_REPORTING.
   * The two stay distinct only while activities and attributes are kept apart.
   */
  public static final String ACT_MASTER_ALARM_REPORTING = "MASTER_ALARM_REPORTING";
  public static final String ACT_MASTER_ALARM_REPORTING_METRO = "MASTER_ALARM_REPORTING_METRO";  
  public static final String ACT_ALARM_REPORTING = "ALARM_REPORTING";
  public static final String ACT_ALARM_REPORTING_METRO = "ALARM_REPORTING_METRO";  
  public static final String ACT_ALARM_THRESHOLD = "ALARM_THRESHOLD";
  public static final String ACT_ALARM_THRESHOLD_METRO = "ALARM_THRESHOLD_METRO";  
  public static final String ACT_ALARM_CONFIGURATION = "ALARM_CONFIGURATION";
  public static final String ACT_ALARM_SUPPRESSION = "ALARM_SUPPRESSION";
  public static final String ACT_SIMPLE_ALARM_SUPPRESSION = "SIMPLE_ALARM_SUPPRESSION";
  public static final String ACT_ALARM_SUPPRESSION_METRO = "ALARM_SUPPRESSION_METRO";  
  
  public static final String ACT_TIME_DATE = "TIME_DATE";
  public static final String ACT_CONFIGURE_NTP = "CONFIGURE_NTP";
  public static final String ACT_AGG_INCORRECT = "AGG_INCORRECT";
  
  
  /**
   * These are display labels, not keys. Their mixed case and spaces are part of the text, so any
   * comparison against them must match exactly.
   */
  public static final String PROTECTION_NOT_APPLICABLE = "N/A";
  public static final String PROTECTION_AVAILABLE = "Available";
  public static final String PROTECTION_WORKING = "Working";
  public static final String PROTECTION_PROTECTION = "Protection";
  /**
   * The leading space makes this work as a suffix: PROTECTION_WORKING + PROTECTION_ACTIVE gives
   * "Working (active)".
   */
  public static final String PROTECTION_ACTIVE = " (active)";

  public static final String PROTECTION_SC_ON = "Protection Service Controller ON";
  public static final String PROTECTION_SC_OFF = "Protection Service Controller OFF";
  

  /**
   * Attribute names. COMEngineImpl reads engine-wide values with get(key) and per-slot values with
   * get(slotId, key).
   */
  public static final String ATT_NATIVE_NAME = "NATIVE_NAME";
  public static final String ATT_LOCATION = "LOCATION";
  public static final String ATT_OWNER = "OWNER";
  public static final String ATT_PRODNAME = "PRODNAME";
  public static final String ATT_SNMP_TABLE = "SNMP_TABLE";
  public static final String ATT_UMA_TABLE = "UMA_TABLE";
  public static final String ATT_USERS = "USERS";
  public static final String ATT_NOTIF_SUBSC = "NOTIF_SUBSC";
  /**
   * The text is "SLOTS", not "ALL_SLOTS". COMEngineImpl expects a String[] of slot ids under this
   * key and loops over it to read per-slot attributes.
   */
  public static final String ATT_ALL_SLOTS = "SLOTS";
  public static final String ATT_ALL_TRAFFIC_SLOTS = "TRAFFICSLOTS";
  /**
   * Unlike most keys here, these four use mixed or lower case text. String keys compare
   * case-sensitively, so the exact spelling matters.
   */
  public static final String ATT_NATIVE_SLOT = "NativeInterfaces";
  public static final String ATT_AGGREGATE_SLOT = "AggregateInterfaces";
  public static final String ATT_PDH_SLOT = "pdh";
  public static final String ATT_SLOT = "Slot";
  /**
   * Each value is ATT_SLOT, a space and the slot number, so "Slot" + " " + 3 gives "Slot 3".
   * Constants exist only for slots 1 to 4.
   */
  public static final String ATT_SLOT1 = "Slot 1";
  public static final String ATT_SLOT2 = "Slot 2";
  public static final String ATT_SLOT3 = "Slot 3";
  public static final String ATT_SLOT4 = "Slot 4";
  public static final String ATT_SLOT_CONFIG_MODE = "SLOT_CONFIG_MODE";
  public static final String ATT_EXPECTED_MODULE = "EXPECTED_MODULE";
  public static final String ATT_EXPECTED_MODE = "ExpectedMode";
  /**
   * Per-slot key. COMEngineImpl reads it with get(slotId, ...) as an AxxEnum and reports its label
   * under "Installed Module (<slotId>)".
   */
  public static final String ATT_INSTALLED_MODULE = "INSTALLED_MODULE";
  /**
   * The text is "INSTALLED_STATE", which differs from the constant's name.
   */
  public static final String ATT_INSTALL_STATE = "INSTALLED_STATE";
  /**
   * Per-slot key, read as an AxxEnum in the same way; its label is reported under "Service State
   * (<slotId>)".
   */
  public static final String ATT_SERVICE_STATE = "SERVICE_STATE";
  public static final String ATT_SLOT_ALARM_REPORTING = "SLOT_ALARM_REPORTING";
  /**
   * Same text as ATT_ALARM_REPORTING below, so both constants name one and the same key.
   */
  public static final String ATT_SLOT_ALARM_REPORTING_VINES = "AlarmReporting";
  public static final String ATT_SLOT_DESCRIPTION = "SLOT_DESCRIPTION";
  public static final String ATT_SYSTEM_OPER_MODE = "SYSTEM_OPER_MODE";
  public static final String ATT_AGG_STATE = "AGG_STATE";
  /**
   * The text is "SLOTHWMOD", without the TYPE that appears in the constant's name.
   */
  public static final String ATT_SLOTHWMODTYPE = "SLOTHWMOD";
  public static final String ATT_SLOTHWNAME = "SLOTHWNAME";

  public static final String ATT_SLOTHWPRODNUM = "SLOTHWPRODNUM";

  public static final String ATT_SLOTHWICS = "SLOTHWICS";  
  public static final String ATT_SLOTHWSERIALNUM = "SLOTHWSERIALNUM";
  public static final String ATT_SLOTHWORDERNUM = "SLOTHWORDERNUM";
  public static final String ATT_SLOTPROTECTION = "SlotProtection";
  public static final String ATT_SLOTSW_TABLE = "SLOTSW_TABLE";

  public static final String ATT_MOID = "MOID";
  public static final String ATT_MODULESW_TYPE = "MODULESW_TYPE";
  public static final String ATT_MODULESW_NAME = "MODULESW_NAME";
  public static final String ATT_MODULESW_PRODNUM = "MODULESW_PRODNUM";

  public static final String ATT_MODULESW_ICS = "MODULESW_ICS";
    
  public static final String ATT_MODULE_INTERFACES = "ModuleInterfaces";
  public static final String ATT_MODULE_INTERFACE = "ModuleInterface";

  /**
   * T0 and T4 each get the same three keys (switch source, current source, synch table), which
   * differ only in their prefix.
   */
  public static final String ATT_T0_SWITCH_SOURCE = "T0_SWITCH_SOURCE";
  public static final String ATT_T0_CURRENT_SOURCE = "T0_CURRENT_SOURCE";
  public static final String ATT_T0_SYNCH_TABLE = "T0_SYNCH_TABLE";

  public static final String ATT_T4_SWITCH_SOURCE = "T4_SWITCH_SOURCE";
  public static final String ATT_T4_CURRENT_SOURCE = "T4_CURRENT_SOURCE";
  public static final String ATT_T4_SYNCH_TABLE = "T4_SYNCH_TABLE";

  /**
   * Both prefixes have a switch command key, but only T4 has a minimum quality level key.
   */
  public static final String ATT_T0_SWITCH_COMMAND = "T0_SWITCH_COMMAND";
  public static final String ATT_T4_SWITCH_COMMAND = "T4_SWITCH_COMMAND";
  public static final String ATT_T4_MIN_QUALITY_LEVEL = "T4_MIN_QUALITY_LEVEL";

  public static final String ATT_ADMIN_SYNC_SOURCE = "ADMIN_SYNC_SOURCE";
  public static final String ATT_OPER_SYNC_SOURCE = "OPER_SYNC_SOURCE";
  
  public static final String ATT_NE_TIME = "NE_TIME";
  public static final String ATT_UPTIME = "UPTIME";

  public static final String ATT_TIMESERVER_IP = "TIMESERVER_IP";
  public static final String ATT_TIMESERVER_SYNCH_INT = "TIMESERVER_SYNCH_INT";
  public static final String ATT_SERVER_TIME = "SERVER_TIME";

  public static final String ATT_TIME = "TIME";
  public static final String ATT_TIMEZONE = "TIMEZONE";
  
  public static final String ATT_TIME_NTP_ENABLE = "NTP_ENABLE";

  /**
   * Engine-wide key. COMEngineImpl reads it as an AxxEnum and reports its label under "Master
   * Alarm Reporting" when the model does not supply its own configuration.
   */
  public static final String ATT_MASTER_ALARM_REPORTING = "MASTER_ALARM_REPORTING";
  public static final String ATT_LCAS_ALARM_REPORTING = "LCAS_ALARM_REPORTING";
  public static final String ATT_NIM_ALARM_REPORTING = "NIM_ALARM_REPORTING";
  public static final String ATT_PJE_ALARM_REPORTING = "PJE_ALARM_REPORTING";
  public static final String ATT_GFP_ALARM_REPORTING = "GFP_ALARM_REPORTING";
  /**
   * The texts of these two threshold keys drop the ALARM_REPORTING part of their constant names.
   */
  public static final String ATT_GFP_ALARM_REPORTING_HEC_THRESHOLD = "GFP_HEC_THRESHOLD";
  public static final String ATT_GFP_ALARM_REPORTING_PAYLOAD_CRC_THRESHOLD = "GFP_PAYLOAD_CRC_THRESHOLD";
  public static final String ATT_ALARM_REPORTING = "AlarmReporting";

  /**
   * Per-port keys numbered 1 to 6. The description and triggered-when groups below repeat the same
   * 1 to 6 numbering.
   */
  public static final String ATT_ALARM_REPORTING_1 = "ALARMREPORTING_PORT_1";
  public static final String ATT_ALARM_REPORTING_2 = "ALARMREPORTING_PORT_2";
  public static final String ATT_ALARM_REPORTING_3 = "ALARMREPORTING_PORT_3";
  public static final String ATT_ALARM_REPORTING_4 = "ALARMREPORTING_PORT_4";
  public static final String ATT_ALARM_REPORTING_5 = "ALARMREPORTING_PORT_5";
  public static final String ATT_ALARM_REPORTING_6 = "ALARMREPORTING_PORT_6";

  public static final String ATT_ALARM_DESCRIPTION_1 = "ALARM_DESCRIPTION_1";
  public static final String ATT_ALARM_DESCRIPTION_2 = "ALARM_DESCRIPTION_2";
  public static final String ATT_ALARM_DESCRIPTION_3 = "ALARM_DESCRIPTION_3";
  public static final String ATT_ALARM_DESCRIPTION_4 = "ALARM_DESCRIPTION_4";
  public static final String ATT_ALARM_DESCRIPTION_5 = "ALARM_DESCRIPTION_5";
  public static final String ATT_ALARM_DESCRIPTION_6 = "ALARM_DESCRIPTION_6";

  public static final String ATT_ALARM_TRIGGERED_WHEN_1 = "ALARM_TRIGGERED_WHEN_1";
  public static final String ATT_ALARM_TRIGGERED_WHEN_2 = "ALARM_TRIGGERED_WHEN_2";
  public static final String ATT_ALARM_TRIGGERED_WHEN_3 = "ALARM_TRIGGERED_WHEN_3";
  public static final String ATT_ALARM_TRIGGERED_WHEN_4 = "ALARM_TRIGGERED_WHEN_4";
  public static final String ATT_ALARM_TRIGGERED_WHEN_5 = "ALARM_TRIGGERED_WHEN_5";
  public static final String ATT_ALARM_TRIGGERED_WHEN_6 = "ALARM_TRIGGERED_WHEN_6";
  
  public static final String ATT_POWER_DCVOLTAGE = "POWER_DCVOLTAGE";

  /**
   * There are two power groups, 1 and 2, each with a reporting, a type and an A and B input key; a
   * further group would need all four keys.
   */
  public static final String ATT_POWER_REPORTING_1 = "POWER_REPORTING_1";
  public static final String ATT_POWER_TYPE_1 = "POWER_TYPE_1";
  public static final String ATT_POWER_INPUT_A_1 = "POWER_INPUT_A_1";
  public static final String ATT_POWER_INPUT_B_1 = "POWER_INPUT_B_1";
  
  public static final String ATT_POWER_REPORTING_2 = "POWER_REPORTING_2";
  public static final String ATT_POWER_TYPE_2 = "POWER_TYPE_2";
  public static final String ATT_POWER_INPUT_A_2 = "POWER_INPUT_A_2";
  public static final String ATT_POWER_INPUT_B_2 = "POWER_INPUT_B_2";
  
  /**
   * Keys for tabular attributes, alongside ATT_SNMP_TABLE, ATT_SLOTSW_TABLE and the synch table
   * keys above. Their value types are not fixed here.
   */
  public static final String ATT_ALARM_CONFIG_TABLE= "ALARM_CONFIG_TABLE";
  public static final String ATT_ALARM_PERSISTENCY_TABLE ="ALARM_PERSISTENCY_TABLE";
  public static final String ATT_ALARM_THRESHOLD_TABLE ="ALARM_THRESHOLD_TABLE";
  public static final String ATT_PJE_THRESHOLD_TABLE = "PJE_THRESHOLD_TABLE";
  public static final String ATT_ALARM_VC_TABLE = "ALARM_VC_TABLE";
  public static final String ATT_ALARM_TUAU_TABLE = "ALARM_TUAU_TABLE";
  public static final String ATT_ALARM_E1_TABLE = "ALARM_E1_TABLE";
  public static final String ATT_ALARM_AUX_TABLE = "ALARM_AUX_TABLE";
  public static final String ATT_ALARM_ALL_TABLE = "ALARM_ALL_TABLE";
  public static final String ATT_ALARM_AIS_RDI_TABLE = "ALARM_AIS_RDI_TABLE";
  

  /**
   * These are declared without final, but interface fields are implicitly public static final, so
   * they are constants. The three values 0, 1 and 2 are distinct, so a comparison by value picks
   * exactly one of them.
   */
  public static int VAL_NOCHANGE =0;
  public static int VAL_SERVER_TIME=1;
  public static int VAL_TIME_PROTOCOL=2;  

  
  /**
   * Note that "AGGSTATEOK" has no underscore, while "AGGSTATE_DESCRIPTION" has one.
   */
  public static final String ATT_AGGSTATE_OK       = "AGGSTATEOK";
  public static final String ATT_AGGSTATE_DESCRIPTION = "AGGSTATE_DESCRIPTION";
  
  
  public static final String ATT_LICENSE = "LICENSE";
  
}
