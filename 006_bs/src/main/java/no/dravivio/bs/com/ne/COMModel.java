/*
 * Builds the attribute model for an edge network element's configuration views. initAttributes
 * registers plain IMAttribute and IMTable entries, each bound to an MOID and attribute path under
 * the element's resource id and tagged with a group such as TIME_DATE, ALARM_REPORTING,
 * MODULE_SETUP or SYNCHRONIZATION. Inner attribute classes override getValue, setValue, clear or
 * commit to add behaviour. They hide alarm-reporting values on unsupported equipment, route a
 * slot's config mode to a separate mapper MOID, and commit license changes through the software
 * download service. They also rebuild the switch-source choices from edits in the paired synch
 * source table. Each T0 and T4 table must be linked to its switch-source attribute before use, and
 * reset rebuilds every attribute.
 */
package no.dravivio.bs.com.ne;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.dravivio.bs.com.License;
import no.dravivio.bs.swdl.DownloadModuleId;
import no.dravivio.bs.swdl.LicensedFeature;
import no.dravivio.bs.swdl.SWDownloadMBean;
import no.dravivio.bs.swdl.SoftwareEntry;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.AxxIterator;
import no.dravivio.common.Env;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.StringUtil;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.im.common.wfm.oldimpl.IMAttribute;
import no.dravivio.im.common.wfm.oldimpl.IMTable;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.im.common.wfm.oldimpl.WFModel;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.deploy.Component;
import no.dravivio.mgt.deploy.ComponentListImpl;

public class COMModel extends WFModel {

  public COMModel() throws MBeanException {
    super();
  }

  /**
   * Looks up neType as a key in the "NeVersionsExtendedUMA" environment section. Any non-null
   * value, whatever its content, counts as extended, and initBasicInfo then picks the extended UMA
   * user table layout.
   */
  public static boolean isExtendedUMAType(String neType) {
    Env e = Env.getInstance().getEnv("NeVersionsExtendedUMA");
    return e.getString(neType) != null;
  }

  /**
   * Narrows the configured types to those whose name starts with "AXXEDGE".
   */
  public static String[] getNeTypes() {
    return getFilteredNeTypes("AXXEDGE");
  }

  /**
   * Returns the configured Ne types that start with the given prefix
   *
   * @param netype the prefix of the ne types to include, say "AXXEDGE"
   **/
  public static String[] getFilteredNeTypes(String netype) {
    // The component is the one registered under the current application profile's name, and its
    // "NeTypes" property list is the source of the candidate types.
    Component appComp = getApplicationComponent();
    if (appComp != null) {
      List<String> neList = appComp.getPropertyList("NeTypes");
      String[] allNeTypes = neList.toArray(new String[0]);
      // Collecting into a HashSet drops duplicate entries, but the returned array then follows
      // hash order rather than the configured order.
      Set<String> result = new HashSet<String>();
      for (String item: allNeTypes) {
        // The match is a case-sensitive prefix test, so an empty prefix keeps every configured
        // type.
        if (item.startsWith(netype)) {
          result.add(item);
        }
      }
      return result.toArray(new String[] {});
    } else {
      // With no component for the current profile, callers get an empty array rather than null.
      return new String[] {};
    }
  }

  /**
   * Resolves the component by the running profile's name; getFilteredNeTypes treats a null result
   * as having no configured types.
   */
  public static Component getApplicationComponent() {
    String appName = ApplicationRunner.getCurrentProfile().getName();
    return ComponentListImpl.getInstance().getComponent(appName);
  }

  /**
   * For id "TIME" the value must be an AxxEnum, or the cast throws. Selections 0, 1 and 2 all
   * clear the server time, time server IP and sync interval first. Selection 1 also flags
   * SERVER_TIME, and any other selection leaves them as they are. In every case super.set stores
   * the value afterwards.
   */
  public void set(String id, Object value) {
    if (id.equals("TIME")) {
      AxxEnum enumValue = (AxxEnum) value;
      int selection = enumValue.value();
      switch (selection) {
        case 0:
          clearTimeAttributes();
          break;
        case 1:
          // Synchronize to manager
          clearTimeAttributes();
          // Marking SERVER_TIME dirty after the clear flags it as modified, and ServerTime.commit
          // then writes this host's current clock to the device.
          IMAttribute serverTimeAtt = (IMAttribute) getAttribute("SERVER_TIME");
          serverTimeAtt.setDirty(true);
          break;
        case 2:
          // Synchronize to time server
          clearTimeAttributes();
          break;

        default:
          break;
      }
    }

    super.set(id, value);
  }

  /**
   * Clearing all three together means switching time mode drops any previously entered manual
   * time, server address or interval.
   */
  private void clearTimeAttributes() {
      IMAttribute serverTimeAtt = (IMAttribute) getAttribute("SERVER_TIME");
      serverTimeAtt.clear();
      IMAttribute timeServerIp = (IMAttribute) getAttribute("TIMESERVER_IP");
      timeServerIp.clear();
      IMAttribute timeServerSynch = (IMAttribute) getAttribute("TIMESERVER_SYNCH_INT");
      timeServerSynch.clear();
  }

  /**
   * The base reset is followed by a full rebuild of the attributes. An MBeanException is only
   * logged, leaving whatever attributes were added before the failure.
   */
  public void reset() {
    super.reset();
    try {
      initAttributes();
    } catch (MBeanException e) {
      log.error("Could not reset model", e);
    }
  }

  /**
   * Each MOID helper returns a new MOID for one managed class and instance id under this model's
   * resource id. The slot, alarm port and power variants differ only in the numeric suffix of the
   * instance id.
   */
  protected MOID getIPMOID() {
    return new MOID("no.dravivio.im.AXXEDGE.ip.IP", "ip", getResourceId());
  }

  protected MOID getDeviceMOID() {
    return new MOID("no.dravivio.im.AXXEDGE.device.Device", "device", getResourceId());
  }

  protected MOID getSlot1MOID() {
    return new MOID("no.dravivio.im.AXXEDGE.slot.Slot", "slot:1", getResourceId());
  }

  protected MOID getSlot2MOID() {
    return new MOID("no.dravivio.im.AXXEDGE.slot.Slot", "slot:2", getResourceId());
  }

  protected MOID getSlot3MOID() {
    return new MOID("no.dravivio.im.AXXEDGE.slot.Slot", "slot:3", getResourceId());
  }

  protected MOID getSlot4MOID() {
    return new MOID("no.dravivio.im.AXXEDGE.slot.Slot", "slot:4", getResourceId());
  }

  protected MOID getAlarmPort1MOID() {
    return new MOID("no.dravivio.im.AXXEDGE.device.AlarmPort", "alarmPort:1", getResourceId());
  }

  protected MOID getAlarmPort2MOID() {
    return new MOID("no.dravivio.im.AXXEDGE.device.AlarmPort", "alarmPort:2", getResourceId());
  }

  protected MOID getAlarmPort3MOID() {
    return new MOID("no.dravivio.im.AXXEDGE.device.AlarmPort", "alarmPort:3", getResourceId());
  }

  protected MOID getAlarmPort4MOID() {
    return new MOID("no.dravivio.im.AXXEDGE.device.AlarmPort", "alarmPort:4", getResourceId());
  }

  protected MOID getAlarmPort5MOID() {
    return new MOID("no.dravivio.im.AXXEDGE.device.AlarmPort", "alarmPort:5", getResourceId());
  }

  protected MOID getAlarmPort6MOID() {
    return new MOID("no.dravivio.im.AXXEDGE.device.AlarmPort", "alarmPort:6", getResourceId());
  }

  protected MOID getPower1MOID() {
    return new MOID("no.dravivio.im.AXXEDGE.device.Power", "power:1", getResourceId());
  }

  protected MOID getPower2MOID() {
    return new MOID("no.dravivio.im.AXXEDGE.device.Power", "power:2", getResourceId());
  }

  /**
   * Registers the name, location, owner and product attributes on the NE root, then the SNMP and
   * UMA user tables on the device MOID.
   */
  protected void initBasicInfo(MOID eqRoot) throws MBeanException {
    add(new IMAttribute("NATIVE_NAME", "BASIC_SETUP", eqRoot, "NativeName"));
    add(new IMAttribute("LOCATION", "BASIC_SETUP", eqRoot, "Location"));
    add(new IMAttribute("OWNER", "BASIC_SETUP", eqRoot, "Owner"));
    add(new IMAttribute("PRODNAME", "BASIC_SETUP", eqRoot, "ProdName"));

    IMTable tmp;

    tmp = new IMTable("SNMP_TABLE", "BASIC_SETUP", getDeviceMOID(),
    "Users.Snmp", new String[] {"Id","IpAddress","Password","AccessRight","TrapsEnable"},
    "no.dravivio.im.AXXEDGE.device.SNMP");
    // Each table gets its own transformer instance, created as an inner object of that table via
    // tmp.new.
    tmp.setTransformer(tmp.new MoAttributeListTransformer());
    add(tmp);

    // The NE type read from eqRoot chooses the UMA layout. The extended one adds old, new and
    // confirm password columns and uses another MO class. Both are registered as "UMA_TABLE", so
    // other code looks them up by one name.
    String neType = IMUtil.getInstance().getNeType(eqRoot);

    if (COMModel.isExtendedUMAType(neType)) {
      tmp = new IMTable("UMA_TABLE", "BASIC_SETUP", getDeviceMOID(),
      "Users.UmaExt.UmaUsers", new String[] {"Id","Username","OldPassword","NewPassword","ConfirmPassword","Category","TrapsEnabled"},
      "no.dravivio.il.uma.UmaUserTableExtended");
      tmp.setTransformer(tmp.new MoAttributeListTransformer());
      add(tmp);
    } else {
      tmp = new IMTable("UMA_TABLE", "BASIC_SETUP", getDeviceMOID(),
        "Users.Uma.UmaUsers", new String[] {"Id","Username","Password","Category","TrapsEnabled"},
        "no.dravivio.il.uma.UmaUser");
      tmp.setTransformer(tmp.new MoAttributeListTransformer());
      add(tmp);
    }

    add(new IMAttribute("LOCATION", "BASIC_SETUP", eqRoot, "Location"));

  }

  @Override
  protected void initAttributes() throws MBeanException {
    // The base attributes are set up first, then each group below is appended in order.
    super.initAttributes();
    // Only the basic info uses this NE root; the other groups bind to the device, slot, alarm port
    // or power MOIDs.
    MOID eqRoot = getNeMoid();

    initBasicInfo(eqRoot);

    // *************************************************************************
    // TIME AND DATE
    add(new TimeAttribute("TIME"));
    // SERVER_TIME and NE_TIME point at the same device path. ServerTime.getValue returns this
    // host's clock, while NE_TIME reads the device's own value.
    add(new ServerTime("SERVER_TIME", "TIME_DATE", getDeviceMOID(), "Time.SystemTime.Time"));
    add(new IMAttribute("NE_TIME", "TIME_DATE", getDeviceMOID(), "Time.SystemTime.Time"));
    add(new IMAttribute("UPTIME", "TIME_DATE", getDeviceMOID(), "Time.SystemTime.SystemUpTime"));
    add(new IMAttribute("TIMESERVER_IP", "TIME_DATE", getDeviceMOID(), "Time.TimeProtocol.TimeServerIpAddress"));
    add(new IMAttribute("TIMESERVER_SYNCH_INT", "TIME_DATE", getDeviceMOID(),
    "Time.TimeProtocol.TimeSyncInterval"));

    // *************************************************************************
    // ALARM REPORTING
    add(new IMAttribute("MASTER_ALARM_REPORTING", "MASTER_ALARM_REPORTING", getDeviceMOID(), "Alarms.AlarmReporting"));
    // These two report null on equipment types rejected by alarmReportingSupportedFor, whatever
    // the device holds.
    add(new NIMAlarmReporting("NIM_ALARM_REPORTING", "MASTER_ALARM_REPORTING", getDeviceMOID(), "Alarms.NIMAlarms"));
    add(new LCASAlarmReporting("LCAS_ALARM_REPORTING", "MASTER_ALARM_REPORTING", getDeviceMOID(), "Alarms.LCASExtendedAlarms"));

    add(new IMAttribute("ALARM_DESCRIPTION_1", "ALARM_REPORTING", getAlarmPort1MOID(), "Description"));
    add(new IMAttribute("ALARM_DESCRIPTION_2", "ALARM_REPORTING", getAlarmPort2MOID(), "Description"));
    add(new IMAttribute("ALARM_DESCRIPTION_3", "ALARM_REPORTING", getAlarmPort3MOID(), "Description"));
    add(new IMAttribute("ALARM_DESCRIPTION_4", "ALARM_REPORTING", getAlarmPort4MOID(), "Description"));

    add(new IMAttribute("ALARMREPORTING_PORT_1", "ALARM_REPORTING", getAlarmPort1MOID(), "Mode"));
    add(new IMAttribute("ALARMREPORTING_PORT_2", "ALARM_REPORTING", getAlarmPort2MOID(), "Mode"));
    add(new IMAttribute("ALARMREPORTING_PORT_3", "ALARM_REPORTING", getAlarmPort3MOID(), "Mode"));
    add(new IMAttribute("ALARMREPORTING_PORT_4", "ALARM_REPORTING", getAlarmPort4MOID(), "Mode"));

    add(new IMAttribute("ALARM_TRIGGERED_WHEN_1", "ALARM_REPORTING", getAlarmPort1MOID(), "TriggeredWhen"));
    add(new IMAttribute("ALARM_TRIGGERED_WHEN_2", "ALARM_REPORTING", getAlarmPort2MOID(), "TriggeredWhen"));
    add(new IMAttribute("ALARM_TRIGGERED_WHEN_3", "ALARM_REPORTING", getAlarmPort3MOID(), "TriggeredWhen"));
    add(new IMAttribute("ALARM_TRIGGERED_WHEN_4", "ALARM_REPORTING", getAlarmPort4MOID(), "TriggeredWhen"));

    // Querying AlarmPort MBeans with no instance id under this resource gives a count that decides
    // whether ports 5 and 6 get attributes; ports 1 to 4 are always added above.
    MOIDList alarmPorts = getManagementServer().queryMBeans(
      new MOID("no.dravivio.im.AXXEDGE.device.AlarmPort", null, getResourceId()));
    int noAlarmPorts = alarmPorts.size();

    // With 5 ports only port 5's three attributes are added. With 6 ports, the next check adds
    // port 6's as well.
    if (noAlarmPorts > 4) {
      add(new IMAttribute("ALARM_DESCRIPTION_5", "ALARM_REPORTING", getAlarmPort5MOID(), "Description"));
      add(new IMAttribute("ALARM_TRIGGERED_WHEN_5", "ALARM_REPORTING", getAlarmPort5MOID(), "TriggeredWhen"));
      add(new IMAttribute("ALARMREPORTING_PORT_5", "ALARM_REPORTING", getAlarmPort5MOID(), "Mode"));
    }
    if (noAlarmPorts == 6) {
      add(new IMAttribute("ALARM_DESCRIPTION_6", "ALARM_REPORTING", getAlarmPort6MOID(), "Description"));
      add(new IMAttribute("ALARM_TRIGGERED_WHEN_6", "ALARM_REPORTING", getAlarmPort6MOID(), "TriggeredWhen"));
      add(new IMAttribute("ALARMREPORTING_PORT_6", "ALARM_REPORTING", getAlarmPort6MOID(), "Mode"));
    }

    // Both power modules are always registered, each with reporting, module type and the A and B
    // input settings.
    add(new IMAttribute("POWER_REPORTING_1", "ALARM_REPORTING", getPower1MOID(), "AlarmReporting"));
    add(new IMAttribute("POWER_TYPE_1", "ALARM_REPORTING", getPower1MOID(), "ModuleType"));
    add(new IMAttribute("POWER_INPUT_A_1", "ALARM_REPORTING", getPower1MOID(), "AlarmReportingInputA"));
    add(new IMAttribute("POWER_INPUT_B_1", "ALARM_REPORTING", getPower1MOID(), "AlarmReportingInputB"));

    add(new IMAttribute("POWER_REPORTING_2", "ALARM_REPORTING", getPower2MOID(), "AlarmReporting"));
    add(new IMAttribute("POWER_TYPE_2", "ALARM_REPORTING", getPower2MOID(), "ModuleType"));
    add(new IMAttribute("POWER_INPUT_A_2", "ALARM_REPORTING", getPower2MOID(), "AlarmReportingInputA"));
    add(new IMAttribute("POWER_INPUT_B_2", "ALARM_REPORTING", getPower2MOID(), "AlarmReportingInputB"));

    IMTable tmp;

    // Alarm Configuration
    tmp = new IMTable("ALARM_CONFIG_TABLE", "ALARM_CONFIGURATION", getDeviceMOID(),
    "Alarms.AlarmConfig", new String[] {"Id","MoClass","Severity","AlarmId","Description"},
    "no.dravivio.im.AXXEDGE.device.AlarmPointConfig");
    // Every table in this method uses a MoAttributeListTransformer bound to itself before it is
    // added.
    tmp.setTransformer(tmp.new MoAttributeListTransformer());
    add(tmp);

    // Persistency
    tmp = new IMTable("ALARM_PERSISTENCY_TABLE", "ALARM_CONFIGURATION", getDeviceMOID(),
    "Alarms.AlarmPersistency", new String[] {"Id","OnFilter","OffFilter","PersistencyCategory"},
    "no.dravivio.im.AXXEDGE.device.AlarmPersistency");
    tmp.setTransformer(tmp.new MoAttributeListTransformer());
    add(tmp);

    // Thresholds
    tmp = new IMTable("ALARM_THRESHOLD_TABLE", "ALARM_CONFIGURATION", getDeviceMOID(),
    "Alarms.SdThreshold", new String[] {"Id","MoClass","SdThreshold"},
    "no.dravivio.im.AXXEDGE.device.SdThreshold");
    tmp.setTransformer(tmp.new MoAttributeListTransformer());
    add(tmp);

    tmp = new IMTable("PJE_THRESHOLD_TABLE", "ALARM_CONFIGURATION", getDeviceMOID(),
    "Alarms.PjeThreshold", new String[] {"Id","Instance","PjeThreshold"},
    "no.dravivio.im.AXXEDGE.device.PjeThreshold");
    tmp.setTransformer(tmp.new MoAttributeListTransformer());
    add(tmp);

    // Suppression tables
    tmp = new IMTable("ALARM_VC_TABLE", "ALARM_SUPPRESSION", getDeviceMOID(),
    "Alarms.AlarmReportingVc", new String[] {"Id","MoClass","DegAlarms", "SsfAlarms", "ExcAlarms", "RdiAlarms"},
    "no.dravivio.im.AXXEDGE.device.AlarmReportingVc");
    tmp.setTransformer(tmp.new MoAttributeListTransformer());
    add(tmp);

    tmp = new IMTable("ALARM_TUAU_TABLE", "ALARM_SUPPRESSION", getDeviceMOID(),
    "Alarms.AlarmReportingTuAu", new String[] {"Id","MoClass","AisAlarms"},
    "no.dravivio.im.AXXEDGE.device.AlarmReportingTuAu");
    tmp.setTransformer(tmp.new MoAttributeListTransformer());
    add(tmp);

    tmp = new IMTable("ALARM_E1_TABLE", "ALARM_SUPPRESSION", getDeviceMOID(),
    "Alarms.AlarmReportingE1", new String[] {"Id","MoClass","AisAlarms","Slot","Port"},
    "no.dravivio.im.AXXEDGE.device.AlarmReportingE1");
    tmp.setTransformer(tmp.new MoAttributeListTransformer());
    add(tmp);


    tmp = new IMTable("ALARM_AUX_TABLE", "ALARM_SUPPRESSION", getDeviceMOID(),
    "Alarms.AlarmReportingAux", new String[] {"Id","RaiAlarms","AisAlarms"},
    "no.dravivio.im.AXXEDGE.device.AlarmReportingAux");
    tmp.setTransformer(tmp.new MoAttributeListTransformer());
    add(tmp);

    // ****************************************************************************
    // MODULE SETUP
    String[] slots = new String[] {"Slot 1","Slot 2","Slot 3","Slot 4"};
    // The slots labels and the roots MOIDs below are parallel arrays: label i pairs with slot MOID
    // i in every addAllAttributes and addAllTables call. Reordering one without the other would
    // bind a label to the wrong slot.
    add(new IdAttribute("SLOTS", slots));

    MOID[] roots = new MOID[] {getSlot1MOID(),getSlot2MOID(),getSlot3MOID(),getSlot4MOID()};

    // SLOT_CONFIG_MODE is bound to ExpectedModule on purpose. SlotConfigMode reads the expected
    // module to decide whether to fetch Mode from the mapper config MOID.
    addAllAttributes("SLOT_CONFIG_MODE", slots, "MODULE_SETUP", roots, "ExpectedModule", SlotConfigMode.class);

    addAllAttributes("EXPECTED_MODULE", slots, "MODULE_SETUP", roots, "ExpectedModule", IMAttribute.class);
    addAllAttributes("INSTALLED_MODULE", slots, "MODULE_SETUP", roots, "InstalledModule", IMAttribute.class);
    addAllAttributes("INSTALLED_STATE", slots, "MODULE_SETUP", roots, "InstallState", IMAttribute.class);
    addAllAttributes("SERVICE_STATE", slots, "MODULE_SETUP", roots, "ServiceState", IMAttribute.class);
    addAllAttributes("SLOT_ALARM_REPORTING", slots, "MODULE_SETUP", roots, "AlarmReporting", SlotAlarmReporting.class);
    addAllAttributes("SLOT_DESCRIPTION", slots, "MODULE_SETUP", roots, "Description", IMAttribute.class);
    addAllAttributes("ModuleInterface", slots, "MODULE_SETUP", roots, "ModuleInterface", IMAttribute.class);

    // Column names for the per-slot software table, shared by all four slots.
    String[] swTableAtts = new String[] {"Id","SwType","Adminbank", "OperBank","Name",
    "SwVersion","Bank2productNumber","Bank1productNumber","Bank1ics","Bank2ics"};

    addAllAttributes("SLOTHWMOD", slots, "MODULE_SETUP", roots, "PhysicalInventory.Hardware.ModuleType", IMAttribute.class);
    addAllAttributes("SLOTHWNAME", slots, "MODULE_SETUP", roots, "PhysicalInventory.Hardware.Name", IMAttribute.class);
    addAllAttributes("SLOTHWPRODNUM", slots, "MODULE_SETUP", roots, "PhysicalInventory.Hardware.ProductNumber", IMAttribute.class);
    addAllAttributes("SLOTHWICS", slots, "MODULE_SETUP", roots, "PhysicalInventory.Hardware.Ics", IMAttribute.class);
    addAllAttributes("SLOTHWSERIALNUM", slots, "MODULE_SETUP", roots, "PhysicalInventory.Hardware.SerialNumber", IMAttribute.class);
    addAllAttributes("SLOTHWORDERNUM", slots, "MODULE_SETUP", roots, "PhysicalInventory.Hardware.OrderNumber", IMAttribute.class);

    addAllTables("SLOTSW_TABLE", slots, "MODULE_SETUP", roots, "PhysicalInventory.Software", swTableAtts,
    "no.dravivio.im.AXXEDGE.slot.SlotSoftware", IMTable.class);

    // *********************************************************************
    // SYNC
    add(new IMAttribute("T0_CURRENT_SOURCE", "SYNCHRONIZATION", getDeviceMOID(), "Synchronization.T0currentSource"));
    add(new IMAttribute("T4_CURRENT_SOURCE", "SYNCHRONIZATION", getDeviceMOID(), "Synchronization.T4currentSource"));

    // T0 and T4 tables use the same column list and differ only in attribute path and MO class.
    SynchSourceTable synchT0Table = new SynchSourceTable("T0_SYNCH_TABLE", "SYNCHRONIZATION", getDeviceMOID(),
    "Synchronization.T0SynchSources", new String[] {"Id","Slot","Port","Type","Ssm",
    "Lockout", "HoldOffTime", "AdminQuality", "WaitToRestoreTime","Priority","OperQuality","PortDescription"},
    "no.dravivio.im.AXXEDGE.device.T0SynchSources");

    // The table is built first and passed to the switch source, then given the switch source back.
    // SynchSourceTable.clear and commit dereference swAtt, so this link must be set before either
    // runs.
    SwitchSource swAtt0 = new SwitchSource("T0_SWITCH_SOURCE", "SYNCHRONIZATION", getDeviceMOID(),
    "Synchronization.T0SwitchSource", synchT0Table);
    synchT0Table.setSwitchSourceAttribute(swAtt0);

    add(synchT0Table);
    add(swAtt0);

    SynchSourceTable synchT4Table = new SynchSourceTable("T4_SYNCH_TABLE", "SYNCHRONIZATION", getDeviceMOID(),
    "Synchronization.T4SynchSources", new String[] {"Id","Slot","Port","Type","Ssm",
    "Lockout", "HoldOffTime", "AdminQuality", "WaitToRestoreTime","Priority","OperQuality","PortDescription"},
    "no.dravivio.im.AXXEDGE.device.T4SynchSources");

    SwitchSource swAtt4 = new SwitchSource("T4_SWITCH_SOURCE", "SYNCHRONIZATION", getDeviceMOID(),
    "Synchronization.T4SwitchSource", synchT4Table);
    synchT4Table.setSwitchSourceAttribute(swAtt4);
    add(synchT4Table);
    add(swAtt4);

    add(new IMAttribute("T0_SWITCH_COMMAND", "SYNCHRONIZATION", getDeviceMOID(), "Synchronization.T0SwitchCommand"));
    add(new IMAttribute("T4_SWITCH_COMMAND", "SYNCHRONIZATION", getDeviceMOID(), "Synchronization.T4SwitchCommand"));
    add(new IMAttribute("T4_MIN_QUALITY_LEVEL", "SYNCHRONIZATION", getDeviceMOID(), "Synchronization.T4minimumQualityLevel"));


    // The license attribute has no IM root; its values come from the software download service
    // rather than a device attribute path.
    add(new LicensesAttribute("LICENSE", "LIC_DOWNLOAD", null));

    // For "AXXEDGE_1_1" the PJE threshold table is removed, and both PJE names are registered as
    // plain model attributes with null data.
    if ("AXXEDGE_1_1".equals(getNEType())) {
      removeAttribute("PJE_THRESHOLD_TABLE");
      add(new ModelAttribute("PJE_ALARM_REPORTING", null));
      add(new ModelAttribute("PJE_THRESHOLD_TABLE", null));
    }
  }

  /**
   * Every read asks the management server for the equipment type of this attribute's RID. The
   * stored value is returned only for types accepted by alarmReportingSupportedFor, otherwise
   * null.
   */
  protected class NIMAlarmReporting extends IMAttribute {
    public NIMAlarmReporting(String name, String group, MOID root, String imAttPath) {
      super(name, group, root, imAttPath);
    }

    public Object getValue() {
      Object value = null;
      RID rid = getRID();
      ManagementServer server = getManagementServer();
      String eqType = server.getEquipmentType(rid);
      if (alarmReportingSupportedFor(eqType)) {
        value = super.getValue();
      }
      return value;
    }
  }

  /**
   * Whole families match by prefix, and the two FOX515 types must match exactly. For example
   * "AXXEDGE_2_1" passes and "AXXEDGE_1_1" fails. A null type throws.
   */
  private static boolean alarmReportingSupportedFor(String eqType) {
    return eqType.startsWith("AXXEDGE_2_") || eqType.startsWith("AXXEDGE_3_") ||
    eqType.startsWith("AXX155A_2_") || eqType.startsWith("AXXMETRO") ||
    eqType.startsWith("OMS1410") || eqType.startsWith("AXXCONNECT") ||
    eqType.startsWith("OMS846") || eqType.equals("FOX515T") || eqType.equals("FOX515X");
  }

  /**
   * Same gating as NIMAlarmReporting, applied to the LCAS extended alarm path.
   */
  protected class LCASAlarmReporting extends IMAttribute {
    public LCASAlarmReporting(String name, String group, MOID root, String imAttPath) {
      super(name, group, root, imAttPath);
    }

    public Object getValue() {
      Object value = null;
      RID rid = getRID();
      ManagementServer server = getManagementServer();
      String eqType = server.getEquipmentType(rid);
      if (alarmReportingSupportedFor(eqType)) {
        value = super.getValue();
      }
      return value;
    }
  }

  /**
   * The attribute is registered on the slot's ExpectedModule path, but the value it shows and
   * commits is the Mode of the slot's mapper config object.
   */
  protected static class SlotConfigMode extends IMAttribute {

    public SlotConfigMode(String name, Object context, String group, MOID root, String imAttPath) {
      super(name, context, group, root, imAttPath);
    }

    public String getLabel() {
      return "ConfigMode";
    }

    /**
     * Writes only the Mode attribute on the mapper config MOID; the base commit is not called, so
     * ExpectedModule is not written here. Any exception is logged, reported through fb and returns
     * false.
     */
    public boolean commit(IStatusFeedback fb) {
      boolean res = false;
      try {
        AxxEnum value = (AxxEnum) getModifiedValue();
        MOID config = getSlotConfig();
        fb.setStatusText("Setting attribute " + getLabel() + " to " + prettyPrint(value));
        ManagementServer server = getManagementServer();
        server.setAttribute(config, new Attribute("Mode", value));
        res = true;
      } catch (Exception e) {
        log.error("Could not set attribute", e);
        fb.setStatusText("Could not set attribute. Please see log for more details. " + e.getMessage());
        res = false;
      }

      return res;
    }

    /**
     * Takes the integer at index 1 of this slot's MOID and builds "config:<n>" under the same
     * resource id. For a slot whose index 1 is 3, the result is config:3.
     */
    private MOID getSlotConfig() {
      MOID slot = getMOID();
      int slotNr = MOIDUtil.parseIntIndexAt(slot, 1);
      return new MOID("no.dravivio.im.AXXEDGE.ethernet.MapperConfig", "config:"+slotNr, slot.getResourceId());
    }


    /**
     * Reads ExpectedModule through the base getValue. Only values 19 or 20 lead to a Mode lookup
     * on the mapper config. Any other module, or any exception including a null expected module,
     * yields null.
     */
    public Object getValue() {
      AxxEnum configMode = null;
      try {
        AxxEnum expectedModule = (AxxEnum)super.getValue();
        if (expectedModule.value() == 19 || expectedModule.value() == 20) {
          // Ethernet slot
          MOID config = getSlotConfig();
          ManagementServer server = getManagementServer();
          configMode = (AxxEnum) server.getAttribute(config, "Mode");
        }
      } catch (Exception e) {
      }
      return configMode;

    }
  }

  /**
   * Stores values only under the "Enabled" constraint id, whatever constraint the caller used.
   */
  public static class SlotAlarmReporting extends IMAttribute {

    public SlotAlarmReporting(String name, Object context, String group, MOID root, String imAttPath) {
      super(name, context, group, root, imAttPath);
    }

    public Object getValue() {
      return super.getValue();
    }

    /**
     * A value whose constraint id is not "Enabled" is rebuilt with the same integer under
     * "Enabled" before storing. A null value throws when its constraint id is read.
     */
    public void setValue(Object data) {
      AxxEnum enum_value = (AxxEnum) data;
      if (! enum_value.getConstraintId().equals("Enabled")) {
        AxxEnum newEnum = new AxxEnum(enum_value.value(), "Enabled");
        enum_value = newEnum;
      }
      super.setValue(enum_value);
    }

  }


  /**
   * orgLicMap is the snapshot built by getValue, and modLicMap holds pending changes keyed by
   * feature name. setValue reads orgLicMap without a null check, so getValue must run before any
   * setValue.
   */
  public class LicensesAttribute extends Committable {

    private Map modLicMap = new HashMap();
    private Map orgLicMap = null;

    public LicensesAttribute(String name, String actGroup, Object defData) {
      super(name, actGroup, defData);
    }

    /**
     * The first change for a name is always recorded. A later change equal to the snapshot cancels
     * the pending entry, so switching a feature on and back off leaves nothing to commit.
     */
    public void setValue(Object data) {
      License newLic = (License) data;
      LicensedFeature licFeature = newLic.getLicenseFeature();
      String name = licFeature.getName();

      License orgLic = (License) orgLicMap.get(name);
      License modLic = (License) modLicMap.get(name);

      if (modLic != null) {
        if (newLic.equals(orgLic)) {
          modLicMap.remove(name);
        } else {
          modLicMap.put(name, newLic);
        }
      } else {
        modLicMap.put(name, newLic);
      }
    }

    /**
     * Fails early and returns false if the download service proxy cannot be obtained, before
     * touching any pending change.
     */
    public boolean commit(IStatusFeedback fb) {
      boolean res = true;
      SWDownloadMBean swd = null;
      try {
        swd = (SWDownloadMBean) BSUtil.getInstance().getMBeanProxy(
        "no.dravivio.bs.swdl.SWDownload");
      } catch (ClassNotFoundException e) {
        String msg = "Could not connect to software download service";
        fb.setStatusText(msg);
        log.error(msg, e);
        return false;
      }

      // Each pending license runs its own download. Entries that finish, or that have no add or
      // remove entry, are dropped from modLicMap. Failed ones stay pending with res set to false,
      // so a later commit retries only those.
      Iterator iter = modLicMap.values().iterator();
      while (iter.hasNext()) {
        License lic = (License) iter.next();
        LicensedFeature licFeature = lic.getLicenseFeature();
        String name = licFeature.getName();

        try {
          DownloadModuleId id = licFeature.getModuleId();
          SoftwareEntry entry = null;
          if (lic.isInstall().equals(Boolean.TRUE)) {
            entry = licFeature.getAddEntry();
          } else {
            entry = licFeature.getRemoveEntry();
          }
          if (entry != null) {
            if (lic.isInstall().equals(Boolean.TRUE)) {
              fb.setStatusText("Installing " + name + " license");
            } else {
              fb.setStatusText("Un-installing " + name + " license");
            }
            // The status listener is attached for this NE before the download and removed in
            // finally, so a throwing download does not leave fb registered.
            swd.addStatusListener(COMModel.this.getNeMoid(), fb);
            try {
              swd.startDownload(id, entry, null, false);
            } finally {
              swd.removeStatusListener(fb);
            }
          }
          iter.remove();
        } catch (Exception e) {
          res = false;
          log.error("Could not install license " + name, e);
          fb.setStatusText("Could not install license " + name + ". Please see log for more details. " + e.getMessage());
        }
      }

      return res;
    }

    public String getLabel() {
      return "License";
    }

    /**
     * Return a string representation of this committable attribute.
     *
     * @return a string representation of the value
     */
    public Object getModifiedValue() {
      // Builds a comma-separated summary, for example "Installing A license,Un-installing B
      // license". The order follows HashMap iteration, not the order of the edits.
      StringBuffer sb = new StringBuffer();
      Iterator iter = modLicMap.values().iterator();
      while (iter.hasNext()) {
        License lic = (License) iter.next();
        LicensedFeature licFeature = lic.getLicenseFeature();
        String name = licFeature.getName();
        if (sb.length() > 0) {
          sb.append(",");
        }
        if (lic.isInstall().equals(Boolean.TRUE)) {
          sb.append("Installing ");
        } else {
          sb.append("Un-installing ");
        }
        sb.append(name);
        sb.append(" license");
      }
      return sb.toString();
    }

    /**
     * Drops pending changes and the snapshot. A setValue after clear needs a fresh getValue first,
     * because orgLicMap is null again.
     */
    public void clear() {
      modLicMap.clear();
      if (orgLicMap != null) {
        orgLicMap.clear();
      }
      orgLicMap = null;
    }

    /**
     * Dirty exactly when at least one license change is pending.
     */
    public boolean isDirty() {
      return modLicMap.size() > 0;
    }

    /**
     * Each call rebuilds the snapshot from the download service, one License per feature, with the
     * install flag taken from whether the feature is enabled. A null feature list gives an empty
     * list, and any failure is logged and rethrown unchecked.
     */
    public Object getValue() {
      List licenses = new ArrayList();

      if (orgLicMap != null) {
        orgLicMap.clear();
      }
      orgLicMap = new HashMap();
      try {
        MOID ne = COMModel.this.getNeMoid();
          SWDownloadMBean swd = (SWDownloadMBean) BSUtil.getInstance().getMBeanProxy("no.dravivio.bs.swdl.SWDownload");
          List features = swd.getLicensedFeatures(ne);
          if (features != null) {
            Iterator iter = features.iterator();
            while (iter.hasNext()) {
              LicensedFeature f = (LicensedFeature)iter.next();

              License lic = new License();
              lic.setLicenseFeature(f);
              lic.setInstall(f.isEnabled() ? Boolean.TRUE : Boolean.FALSE);
              String licName = f.getName();
              licenses.add(lic);

              orgLicMap.put(licName, lic);
            }
          }

          return licenses;
      } catch (Exception e) {
        String msg = "Could not get licenses";
        log.error(msg, e);
        throw new RuntimeException(msg, e);
      }

    }

  }


  /**
   * commitMode is true from commit until the next getValue, and clear uses it to decide whether to
   * force-clear the linked switch source. orginalTable caches the device rows keyed by their Id
   * MOID.
   */
  protected class SynchSourceTable extends IMTable {

    private SwitchSource swAtt = null;
    private Map orginalTable = null;
    private boolean commitMode = false;

    public SynchSourceTable(String name, String group, MOID root, String imAtt, String[] columns, String moidClass) {
      super(name, group, root, imAtt, columns, moidClass);
      setTransformer(new MoAttributeListTransformer());
    }

    public boolean isCommitMode() {
      return commitMode;
    }

    /**
     * A fresh read leaves commit mode, so a clear after it also clears the switch source's edits.
     */
    public Object getValue() {
      commitMode = false;
      return super.getValue();
    }


    public void setValue(Object value) {
      super.setValue(value);
    }

    public void setSwitchSourceAttribute(SwitchSource swAtt) {
      this.swAtt = swAtt;
    }

    /**
     * On first use the whole table is read through getValue, which resets commitMode, in batches
     * of up to five rows. Each row is keyed by the MOID in its "Id" attribute, and the cache lasts
     * until clear.
     */
    public Map getCachedTable() {
      if (orginalTable == null) {
        orginalTable = new HashMap();
        AxxIterator it = (AxxIterator) getValue();
        while (it.hasNext()) {
          Object[] rows = it.next_n(5);
          if (rows != null) {
            for (int i = 0; i < rows.length; i++) {
              AttributeList atts = (AttributeList) rows[i];
              Attribute idAtt = atts.getAttribute("Id");
              MOID moid = (MOID) idAtt.getValue();
              orginalTable.put(moid, atts);
            }
          }
        }
        it.close();
      }
      return orginalTable;
    }

    /**
     * Outside a commit the switch source is force-cleared together with the table edits, since its
     * value was derived from them. The cache is dropped in every case, so the next getCachedTable
     * rereads the device.
     */
    public void clear() {
      if (! commitMode) {
        swAtt.forceClear();
      }
      orginalTable = null;
      super.clear();
    }

    /**
     * Temporarily sets the switch source to 0, the "N/A" entry SwitchSource.getValue always adds,
     * commits that, then puts the original value object back. swAtt.getValue must return an
     * AxxEnum with an AxxEnumConstraint.
     */
    protected void commitSynchSource(IStatusFeedback fb) {
      AxxEnum orgVal = (AxxEnum) swAtt.getValue();
      AxxEnumConstraint con = (AxxEnumConstraint) orgVal.getConstraint();
      swAtt.setValue(new AxxEnum(0, con));
      swAtt.commit(fb);
      swAtt.setValue(orgVal);
    }

    /**
     * commitMode is set before anything else, so clears triggered while committing go through the
     * commit-mode paths in both classes.
     */
    public boolean commit(IStatusFeedback fb) {
      commitMode = true;

      if (getDeleteSet().size() > 0) { // If any deletes !

        // Set switch source attribute to N/A prior to deleting
        commitSynchSource(fb);
      }
      return super.commit(fb);
    }

    /**
     * Appends WaitToRestoreTime with value 1 to the given creation attribute list.
     */
    protected void addImplicitCreatableAttributes(AttributeList attList) {
      Attribute att = new Attribute("WaitToRestoreTime", new Integer(1));
      attList.add(att);
    }

  }


  /**
   * Its enum choices are derived from the rows of the paired synch source table, including
   * uncommitted adds, edits and deletes.
   */
  protected class SwitchSource extends IMAttribute {

    private SynchSourceTable synchTable = null;

    public SwitchSource(String name, String group, MOID root, String imAttPath, SynchSourceTable synchTable) {
      super(name, group, root, imAttPath);
      this.synchTable = synchTable;

    }

    public void setValue(Object data) {
      super.setValue(data);
    }

    /**
     * Ignored unless the paired table is committing, so ordinary clears keep the derived
     * selection; forceClear bypasses this check.
     */
    public void clear() {
      if (synchTable.isCommitMode()) {
        super.clear();
      }
    }

    // The synch source table effectively calls clear() on the switch source
    public void forceClear() {
      super.clear();
    }

    /**
     * The enum value is the row id's numeric suffix, so an object id ending in ":3" removes choice
     * 3.
     */
    private void removeSynchSource(AxxEnumConstraint con, MOID moid) {
      String idVal = moid.getObjectId().toString();
      Integer enumVal = getEnumValue(idVal);
      con.removeValue(enumVal);

    }

    protected AxxEnum getType(AttributeList atts) {
      return (AxxEnum) atts.getAttribute("Type").getValue();
    }

    /**
     * When the table has edits, builds a constraint with 0 "N/A" plus one entry per row. Then
     * keeps the pending or current selection if its number is still allowed, else falls back to 0.
     * For example, a row with id suffix 3, type "sdh", slot 2 and port 1 yields choice 3 with the
     * capitalized type label followed by "2/1". The value is stored and marked dirty, so a read
     * alone flags this attribute. Without table edits the plain stored value is returned.
     */
    public Object getValue() {
      AxxEnum val = null;

      if (synchTable.isDirty()) {
        AxxEnumConstraint con = new AxxEnumConstraint();
        con.addValue(0, "N/A",null);

        Map orginalTable = synchTable.getCachedTable();

        // 1. Construct contraint based on original table
        Iterator iter = orginalTable.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry ent = (Map.Entry) iter.next();
          MOID moid = (MOID)ent.getKey();
          AttributeList atts = (AttributeList)ent.getValue();
          String idVal = moid.getObjectId().toString();
          Integer enumVal = getEnumValue(idVal);
          AxxInteger slot = (AxxInteger) atts.getAttribute("Slot").getValue();
          AxxInteger port = (AxxInteger) atts.getAttribute("Port").getValue();
          AxxEnum type = getType(atts);

          addContraint(con, enumVal, type, slot, port);
        }

        // 2. Remove deleted ones
        Set deleteSet = synchTable.getDeleteSet();
        Iterator iter1 = deleteSet.iterator();
        while (iter1.hasNext()) {
          MOID moid = (MOID)iter1.next();
          removeSynchSource(con, moid);
        }

        // 3. Add Edited one (remove original one and construct with new values)
        Map editMap = synchTable.getEditMap();
        Iterator iter2 = editMap.entrySet().iterator();
        while (iter2.hasNext()) {
          Map.Entry entry = (Map.Entry) iter2.next();
          MOID moid = (MOID)entry.getKey();
          AttributeList atts = (AttributeList)entry.getValue();
          AttributeList orgAtts = (AttributeList) orginalTable.get(moid);

          String idVal = moid.getObjectId().toString();
          Integer enumVal = getEnumValue(idVal);
          con.removeValue(enumVal);

          AxxInteger slot = null;
          AxxInteger port = null;
          AxxEnum type = null;

          Attribute slotAtt = atts.getAttribute("Slot");
          if (slotAtt == null) {
            slot = (AxxInteger) orgAtts.getAttribute("Slot").getValue();
          } else {
            slot = (AxxInteger)slotAtt.getValue();
          }

          Attribute portAtt = atts.getAttribute("Port");
          if (portAtt == null) {
            port = (AxxInteger) orgAtts.getAttribute("Port").getValue();
          } else {
            port = (AxxInteger)portAtt.getValue();
          }

          Attribute typeAtt = atts.getAttribute("Type");
            if (typeAtt == null) {
            type = (AxxEnum) orgAtts.getAttribute("Type").getValue();
          } else {
            type = (AxxEnum)typeAtt.getValue();
          }

          addContraint(con, enumVal, type, slot, port);
        }

        // 4. Add newly added ones (use 1-5 enumeration for all)
        Map addMap = synchTable.getAddMap();
        // Example: with 0, 1 and 3 in use, the free numbers are 2, 4 and 5, so two added rows get
        // 2 and then 4. Once all five are taken, remove(0) throws IndexOutOfBoundsException.
        List availableEnums = null;
        if (addMap.size() > 0) {
          AxxEnum[] usedEnums = con.getAxxValueSet();
          availableEnums = getAvailableEnumValues(usedEnums);
        }

        Iterator iter3 = addMap.entrySet().iterator();
        while (iter3.hasNext()) {
          Map.Entry entry = (Map.Entry) iter3.next();
          AttributeList atts = (AttributeList)entry.getValue();

          AxxInteger slot = (AxxInteger) atts.getAttribute("Slot").getValue();
          AxxInteger port = (AxxInteger) atts.getAttribute("Port").getValue();
          AxxEnum type = (AxxEnum) atts.getAttribute("Type").getValue();

          // Assumes a free value is left for each added row
          Integer availableValue = (Integer) availableEnums.remove(0);
          if (availableValue != null) {
            addContraint(con, availableValue, type, slot, port);
          }
        }

        AxxEnum[] allAllowedEnums = con.getAxxValueSet();
        if (isDirty()) {
          AxxEnum modifiedValue = (AxxEnum) getModifiedValue();
          if (exists(allAllowedEnums, modifiedValue)) {
            val = new AxxEnum(modifiedValue.value());
          } else {
            val = new AxxEnum(0);
          }
        } else {
          AxxEnum currentValue = (AxxEnum) super.getValue();
          if (exists(allAllowedEnums, currentValue)) {
            val = new AxxEnum(currentValue.value());
          } else {
            val = new AxxEnum(0);
          }
        }

        val.setDynamicConstraint(con);

        setValue(val);
        setDirty(true);
      } else {
        val = (AxxEnum) super.getValue();
      }

      return val;
    }

    /**
     * Matches on the integer value only, ignoring labels and constraints; a null value throws.
     */
    private boolean exists(AxxEnum[] all, AxxEnum value) {
      boolean res = false;
      for (int i = 0; i < all.length; i++) {
        AxxEnum enum_value = all[i];
        if (enum_value.value() == value.value()) {
          return true;
        }
      }
      return res;
    }

    /**
     * Uses remove(Object) with Integer instances, so numbers are removed by value rather than by
     * list index. Used value 0 and numbers above 5 are not in the list and are ignored.
     */
    private List getAvailableEnumValues(AxxEnum[] assignedEnums) {
      List available = new ArrayList();

      for (int i = 1; i <= 5; i++) {
        available.add(new Integer(i));
      }

      for (int i = 0; i < assignedEnums.length; i++) {
        AxxEnum enum_value = assignedEnums[i];
        available.remove(new Integer(enum_value.value()));
      }

      return available;
    }

    /**
     * Parses the text after the last ':'. With no colon the whole string is parsed, and
     * non-numeric text throws NumberFormatException.
     */
    private Integer getEnumValue(String rowIdVal) {
      int idx = rowIdVal.lastIndexOf(':');
      String valStr = rowIdVal.substring(idx+1, rowIdVal.length());
      int enumVal = Integer.parseInt(valStr);

      return new Integer(enumVal);
    }

    /**
     * The label is the capitalized type label, a space, then slot and port joined by "/".
     */
    private void addContraint(AxxEnumConstraint con, Integer val, AxxEnum type, AxxInteger slot, AxxInteger port) {
      con.addValue(val.intValue(), StringUtil.capitalize(type.getLabel()) + " " + slot.value() + "/" + port.value(),null);
    }

  }

  /**
   * Holds only the time-mode selection, starting at 0; COMModel.set reacts to changes of it.
   */
  public class TimeAttribute extends ModelAttribute {
    public TimeAttribute(String name) {
      super(name, new AxxEnum(0));
    }
  }

  /**
   * Reads never come from the device: getValue returns this host's current time in milliseconds.
   */
  protected class ServerTime extends IMAttribute {

    public ServerTime(String name, String group, MOID root, String imAttPath) {
      super(name, group, root, imAttPath);
    }

    /**
     * Converts the host time at commit into a Date and stores it before the base commit writes it,
     * so the device gets the time of commit rather than of the last read.
     */
    public boolean commit(IStatusFeedback fb) {
      Long serverTime = (Long) getValue();
      Date val = new Date(serverTime.longValue());
      setValue(val);
      return super.commit(fb);
    }

    /**
     * Pending-change display is always this fixed text, whatever time will be sent.
     */
    public Object getModifiedValue() {
      return "Synchronize to Manager Time";
    }

    public Object getValue() {
      long sysTime = System.currentTimeMillis();
      return new Long(sysTime);
    }

  }

}
