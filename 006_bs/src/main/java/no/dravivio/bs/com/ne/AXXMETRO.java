/*
 * Builds the configuration model for one network element of this family. Each attribute pairs a
 * name with a context, mostly "Slot N", and reads or writes objects on the management server
 * through MOIDs built from class names, class ids and the element's resource id. initAttributes
 * fills the model in a fixed order: basic info, time, alarm reporting and configuration, per-slot
 * service-module setup, then synchronization, with later steps looking up attributes added by
 * earlier ones. Each slot's ExpectedModeAttribute owns an ExpectedIfTable fed by one shared
 * ExpectedIfRepository, and most slots outside 5 and 6 also get an EqProtectionAttribute linked to
 * a neighbour. getNeConfiguration reads the shelf live into nested report maps, and a static map
 * caches protectable modes per NE type across instances.
 */
package no.dravivio.bs.com.ne;

import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.TreeSet;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.AxxIteratorWrapper;
import no.dravivio.common.ChainedAxxIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.common.StringUtil;
import no.dravivio.common.as.ServiceLocator;
import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.config.ConfigManager;
import no.dravivio.common.msg.AxxRuntimeException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.AxxInteger;
import no.dravivio.common.val.AxxMOIDEnum;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.common.val.AxxValue;
import no.dravivio.common.val.InOrderAxxStringEnumConstraint;
import no.dravivio.im.common.wfm.TableView;
import no.dravivio.im.common.wfm.oldimpl.Committable;
import no.dravivio.im.common.wfm.oldimpl.IMAttribute;
import no.dravivio.im.common.wfm.oldimpl.IMTable;
import no.dravivio.im.common.wfm.oldimpl.ModelAttribute;
import no.dravivio.im.common.wfm.oldimpl.NeConfigReporter;
import no.dravivio.im.common.wfm.oldimpl.WFModel;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeNotFoundException;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MBeanProxy;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.deploy.ComponentContainer;
import no.dravivio.mgt.notification.NeMgtNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationFilter;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.NotificationListener;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

import org.apache.commons.collections.FastArrayList;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.map.LinkedMap;

/**
 * Adds this element's slot, alarm, time and synchronization attributes on top of COMModel, and
 * through NeConfigReporter gives a read-only summary of the shelf's modules.
 */
public class AXXMETRO extends COMModel implements NeConfigReporter {
	private static final String CN_T0SYNCSOURCE = "no.dravivio.im.AXXMETRO.device.T0SyncSource";
	private static final String CN_T4SYNCSOURCE = "no.dravivio.im.AXXMETRO.device.T4SyncSource";
	private static final String ATT_SLOT_EXPECTED_MODE = "ExpectedMode";
	/**
	 * Column headings for the report built by getNeConfiguration; the row maps use these strings
	 * as keys, with index 0 holding the slot number in each row kind.
	 */
	private static final String[] CURRENT_CONFIG_TRIB = { "Slot", "Installed Module", "State", "Protection" };
	private static final String[] CURRENT_CONFIG_AGG = { "Slot", "Installed Module", "State", "Protection" };
	private static final String[] CURRENT_CONFIG_CONN = { "Slot", "Installed Module", "Supported Traffic Slot" };
	private static final String[] CURRENT_CONFIG_MISC = { "Slot", "Installed Module", "State" };
	private static final String[] CURRENT_CONFIG_FAN = CURRENT_CONFIG_MISC;
    /**
     * Shared by every instance: maps an NE type to a map from expected-mode label to its
     * protectionOption value, filled lazily in ExpectedModeAttribute.setValue. Access to this
     * outer map is synchronized on AXXMETRO.class.
     */
    private static Map eqProtectableModes = null;
	public static final String CLASS_PORTINTERFACESETTINGS = "no.dravivio.im.AXXMETRO.shelf.PortInterfaceSettings";
	public static final String CLASS_POWER = "no.dravivio.im.AXXMETRO.device.Power";
	public static final String CLSID_POWER = "138";
	private static final String ATT_EXPIF_EXP_PORT_INTERFACE = "ExpectedPortInterface";
	private static final String ATT_EXPIF_INSTALLED_IF_MOD = "InstalledInterfaceModule";
	private static final String ATT_EXPIF_EXP_WAVELENGTH = "ExpectedWavelength";
	private static final String ATT_PORTIF_SETTINGS = "PortInterfaceSettings";
	private static final String ATT_MOD_PROTECTION_GROUP = "ProtectionGroup";
	private static final String ATT_MOD_PROTECTION_OPTION = "ProtectionOption";
	private static final String ATT_MOD_WORKING_MODULE = "WorkingModule";
	private static final String ATT_MOD_ACTIVE_MODULE = "ActiveModule";
	private static final String ATT_MOD_ACTIVE_STANDBY = "ActiveStandby";
	private static final String CLASS_TRIB_MODULE_NODE = "no.dravivio.im.AXXMETRO.shelf.TributaryModule";
	private static final String CLSID_TRIB_MODULE_NODE = "193";
	private static final String CLASS_AGG_MODULE_NODE = "no.dravivio.im.AXXMETRO.shelf.AggregateModule";
	private static final String CLSID_AGG_MODULE_NODE = "1";
    
	/**
	 * Does no work itself; attributes are added later by initAttributes.
	 */
	public AXXMETRO() throws MBeanException {
		
	}

	public static  String[] getNeTypes() {
		return new String[] { "AXXMETRO", "FOX515T" };
	}
	
	protected MOID getDeviceMOID() {
		return new MOID("no.dravivio.im.AXXMETRO.device.Device", "43", getResourceId());
	}
	
	protected MOID getSlot1MOID() {
		return getSlotMOID(1);
	}
	
	protected MOID getSlot2MOID() {
		return getSlotMOID(2);
	}
	
	protected MOID getSlot3MOID() {
		return getSlotMOID(3);
	}
	
	protected MOID getSlot4MOID() {
		return getSlotMOID(4);
	}
	
	protected MOID getSlot5MOID() {
		return getSlotMOID(5);
	}
	
	protected MOID getSlot6MOID() {
		return getSlotMOID(6);
	}
	
	protected MOID getSlot7MOID() {
		return getSlotMOID(7);
	}
	
	protected MOID getSlot8MOID() {
		return getSlotMOID(8);
	}
	
	protected MOID getSlot9MOID() {
		return getSlotMOID(9);
	}
	
	protected MOID getSlot10MOID() {
		return getSlotMOID(10);
	}
	
	protected MOID getSlot11MOID() {
		return getSlotMOID(11);
	}
	
	protected MOID getSlot20MOID() {
		return getSlotMOID(20);
	}
	
	protected MOID getSlot21MOID() {
		return getSlotMOID(21);
	}
	
	private static final String CLASS_SLOT = "no.dravivio.im.AXXMETRO.shelf.Slot";
	private static final String CLSID_SLOT = "161";
	/**
	 * Slot object ids are the class id, a colon and the slot number, so slot 7 becomes "161:7";
	 * several methods below build the same id by hand from "161:".
	 */
	private MOID getSlotMOID(int nr) {
		return new MOID(CLASS_SLOT, CLSID_SLOT + ":" + nr, getResourceId());
	}
	
	
	protected MOID getIPMOID() {
		return new MOID("no.dravivio.im.AXXMETRO.dcn.IP", "73", getResourceId());
	}
	
	protected MOID getAlarmPort1MOID() {
		return getAlarmPortMOID(1);
	}
	
	protected MOID getAlarmPort2MOID() {
		return getAlarmPortMOID(2);
	}
	
	protected MOID getAlarmPort3MOID() {
		return getAlarmPortMOID(3);
	}
	
	protected MOID getAlarmPort4MOID() {
		return getAlarmPortMOID(4);
	}
	
	private MOID getAlarmPortMOID(int nr) {
		return null;
	}
	
	protected class PJEAlarmReporting extends COMModel.NIMAlarmReporting {
		
		public PJEAlarmReporting(String name, String group, MOID root, String imAttPath) {
			super(name,group,root,imAttPath);
			
		}
	}
	
/**
 * Table base that holds edited rows keyed by their "Id" MOID in insertion order. Its value, its
 * edit map and its commit all work on that one map, and it never reports additions or deletions.
 */
private abstract class LocalAbstractTable extends Committable implements TableView {
		
		private String[] columns = null;
		private Map addMap = new LinkedHashMap();
		private String[] select;

		
		public LocalAbstractTable(String attribute, String activity, Object value) {
			super(attribute, activity, value);
			
		}
		
		protected void setColumns(String[] cols) {
			columns = cols;
		}
		
		public List getAllColumnNames() {
			return Arrays.asList(columns);
		}
		
		public String[] getSelect() {
			return select;
		}
		
		protected void setSelect(String[] sel) {
			select = sel;
		}
		
		/**
		 * Returns a fresh wrapper over the current rows on every call; the feedback argument is
		 * not used here.
		 */
		public Object getValue(IStatusFeedback fb) {
			return new AxxIteratorWrapper(addMap.values().iterator());
		}
		
		public Object getValue() {
			return getValue((IStatusFeedback)null);
		}
		
		/**
		 * A new empty map on each call, so callers see row changes only through getEditMap, which
		 * returns the live row map.
		 */
		public Map getAddMap() {
			return new HashMap();
		}
		
		public Set getDeleteSet() {
			return new TreeSet();
		}
		
		public Map getEditMap() {
			return addMap;
		}
		
		/**
		 * A second row with the same Id replaces the first in place. The whole map is then passed
		 * to setValue, which stores it as the base value and leaves the row map alone because a
		 * Map is not an AttributeList.
		 */
		public void addRow(AttributeList row) {
			MOID id = (MOID) row.getValue("Id");
			addMap.put(id, row);
			setValue(addMap);
		}
		
		/**
		 * Writes every attribute of every stored row separately, so one failing attribute does not
		 * stop the rest. The result is true only when all of them succeeded, and an empty table
		 * gives true. fb must not be null because it receives a status line for each attribute.
		 */
		public boolean commit(IStatusFeedback fb) {
			ManagementServer ms = getManagementServer();
			int successes = 0, total = 0;
			for (Iterator iter = addMap.values().iterator(); iter.hasNext();) {
				AttributeList atts = (AttributeList) iter.next();
				// Takes Id out of the stored row itself so it is not sent to the server as an
				// attribute; the row stays without Id after the commit.
				MOID id = (MOID) atts.removeAttribute("Id").getValue();
				String label = IMUtil.getInstance().getLabel(id);
				for(Iterator it = atts.iterator(); it.hasNext();) {
					Attribute att = (Attribute) it.next();
					total++;
					try {
						fb.setStatusText("Setting attribute " + att.getName() + " to " + att.getValue() + " on " + label);
						ms.setAttribute(id, att);
						successes++;
					} catch (MBeanException e) {
						fb.setStatusText("FAIL: Could not set attribute on " + label + ", due to " + e.getTargetException().getClass().getName() + ": " + e.getTargetException().getMessage());
					}
				}
			}
			return successes == total;
		}
		
		/**
		 * Besides storing the base value, a single AttributeList row is merged into the row with
		 * the same Id, new values overwriting old ones; the remove-then-put moves that row to the
		 * end of the insertion order.
		 */
		public void setValue(Object data) {
			super.setValue(data);
			if (data instanceof AttributeList) {
				AttributeList atts = (AttributeList) data;
				MOID id = (MOID) atts.getValue("Id");
				AttributeList curAtts = (AttributeList) addMap.remove(id);
				if (null != curAtts) {
					curAtts.setAll(atts);
				} else {
					curAtts = atts;
				}
				addMap.put(id, curAtts);
			}
		}
		
	}//~ Inner class: LocalAbstractTable
	
	/**
	 * Slot wizard value for equipment protection with the states N/A, Available, Working and
	 * Protection. A working slot and the protection slot next to it are paired: the working one
	 * holds a reference to its partner and drives the partner's state, while the protection slot
	 * refuses direct changes.
	 */
	private class EqProtectionAttribute extends Committable {

		/**
		 * Partner attribute on the protection slot, set through setProtection and used by
		 * setValue, so it must be set before the working slot's value is changed.
		 */
		private EqProtectionAttribute protection;
		private boolean isProtectionSlot;
		private int slotNum;
		private MOID slotMoid;
		private MOID tribModule;
		
		/**
		 * Creates the protection attribute for a slot, initialised from enum <code>protEnum</code>.
		 * @param ctx Value for Attribute 'context'
		 * @param protEnum Protection model 
		 * @param sn Slot number
		 * @param sm MOID of the slot
		 */
		public EqProtectionAttribute(String ctx, AxxStringEnum protEnum, int sn, MOID sm) {
			super("SlotProtection", ctx, "SERVICE_MODULE_SETUP", protEnum);
			slotNum = sn;
			slotMoid = sm;
			// Query for a TributaryModule related as child to this slot. The first match is kept
			// as tribModule; with no match tribModule stays null and getValue returns the stored
			// enum unchanged.
			QueryPathElement[] qel = { new QueryPathElement("AXXRelation", "parent", "child", slotMoid, null),
						 new QueryPathElement("AXXRelation", null, null, new MOID("no.dravivio.im.AXXMETRO.shelf.TributaryModule", null, slotMoid.getResourceId()), null) } ;
			QueryPath qp = new QueryPath(qel);
			ManagementServer ms = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true);
			MOIDList ml = ms.queryMBeans(qp);
			if (0 < ml.size()) {
				tribModule = ml.getMOID(0);
			}
		}
		
		/**
		 * Caches reference to the object managing the 'real' protection state for this slot. 
		 * @param protAtt The protection object that manages the state for this slot
		 */
		public void setProtection(EqProtectionAttribute protAtt) {
			protection = protAtt;
		}
		
		public void setIsProtectionSlot(boolean flag) {
			isProtectionSlot = flag;
		}
		
		/**
		 * While there are no unsaved edits and a module was found, refreshes the stored enum in
		 * place from the module's protection group: Working when the module is the group's working
		 * module, Protection when it is the protection module, N/A otherwise. A null group
		 * reference leaves the enum as it was, and a server error only logs.
		 */
		public Object getValue() {
			AxxStringEnum en = (AxxStringEnum) super.getValue();
			if (null != tribModule && ! isDirty()) {
				ManagementServer ms = getManagementServer();
				try {
					AttRef ref = (AttRef) ms.getAttribute(tribModule, "ProtectionGroup");
					if (null != ref.getMoid()) {
						AttributeList atts = ms.getAttributes(ref.getMoid(), new String[] {"ProtectionModule","WorkingModule","ActiveModule"});
						if (tribModule.equals(atts.getValue("WorkingModule"))) {
							en.setValue("Working");
						} else if (tribModule.equals(atts.getValue("ProtectionModule"))) {
							en.setValue("Protection");
						} else {
							en.setValue("N/A");
						}
					}
				} catch (MBeanException me) {
					AXXMETRO.this.log.warn("Unable to get ProtectionGroup from " + IMUtil.getInstance().getLabel(this.slotMoid) + ", wizard will not be up to date.", me.getTargetException());
				}
			}
			// The protection slot of a pair reports null, so the pair's state is shown on the
			// working slot.
			if (this.isProtectionSlot) {
				en = null;
			}
			return en;
		}
		
		/**
		 * Maps the saved state to a server operation on the slot: Working invokes
		 * protectEquipment, and Available invokes unprotectEquipment. A failed invoke is logged
		 * and reported with false; any other state, such as N/A or Protection, is reported and
		 * then throws OperationException.
		 */
		public boolean commit(IStatusFeedback fb) {
			boolean rc = false;
			
			AxxStringEnum val = (AxxStringEnum) super.getValue();
			if ("Working".equals(val.getValue())) {
				fb.setStatusText("Enabling equipment protection for slot " + this.slotNum + ", using slot " + (this.slotNum+1) + ".");
				Object[] args = new Object[0];
				String[] sigs = new String[0];
				try {
					AXXMETRO.this.getManagementServer().invoke(slotMoid, "protectEquipment", args, sigs);
					fb.setStatusText("Protection enabled.");
					rc = true;
				} catch (MBeanException me) {
					AXXMETRO.this.log.warn("Failed to enable protection for " + IMUtil.getInstance().getLabel(slotMoid), me.getTargetException());
					fb.setStatusText("FAILED: to commit protection: " + me.getTargetException().getMessage());
					rc = false;
				}
			} else if ("Available".equals(val.getValue())) {
				fb.setStatusText("Disabling equipment protection for slot " + this.slotNum + ".");
				Object[] args = new Object[0];
				String[] sigs = new String[0];
				try {
					AXXMETRO.this.getManagementServer().invoke(this.slotMoid, "unprotectEquipment", args, sigs);
					fb.setStatusText("Protection disabled.");
					rc = true;
				} catch (MBeanException me) {
					AXXMETRO.this.log.warn("Failed to disable protection for " + IMUtil.getInstance().getLabel(slotMoid), me.getTargetException());
					fb.setStatusText("FAILED: to commit protection: " + me.getTargetException().getMessage());
					rc = false;
				}
			} else {
				String msg = "Don't know how to commit protection value: " + val;
				fb.setStatusText(msg);
				throw new OperationException(msg, this.slotMoid);
			}
			return rc;
		}
		
		/**
		 * Sets the stored enum to Available or N/A in place, without the checks in setValue;
		 * ExpectedModeAttribute calls it when the expected mode changes.
		 */
		public void setAvailable(boolean flag) {
			AxxStringEnum en = (AxxStringEnum) super.getValue();
			en.setValue(flag ? "Available" : "N/A");
		}
		
		/**
		 * Accepts changes only on a working slot, and only when the current state is not N/A.
		 * Moving to Working sets the partner to Protection, and moving to Available sets the
		 * partner to Available; any other new state throws. An unchanged value skips the partner
		 * and is just stored.
		 */
		public void setValue(Object data) {
			if (! isProtectionSlot) {
				AxxStringEnum curVal = (AxxStringEnum) super.getValue();
				AxxStringEnum newVal = (AxxStringEnum) data;
				if ("N/A".equals(curVal.getValue())) {
					throw new OperationException("Cannot set protection to '" + newVal + "' when current state is '" + curVal + "'!");
				} else if (! curVal.getValue().equals(newVal.getValue())) {
					if ("Working".equals(newVal.getValue())) {
						protection.setProtectionValue("Protection");
					} else if ("Available".equals(newVal.getValue())) {
						protection.setProtectionValue("Available");
					} else {
						throw new OperationException("I do not handle protection value: " + newVal);
					}
				}
				super.setValue(data);
			} else {
				throw new OperationException("Cannot set protection: slot can only be used for protection (not working)!\nPlease operate the adjacent-left slot instead.");
			}
		}
		
		/**
		 * Builds a fresh enum with the four protection states and stores it straight through the
		 * base setter. This bypasses this class's setValue, which would reject any change on a
		 * protection slot.
		 */
		private void setProtectionValue(String value) {
			AxxStringEnumConstraint pc = new AxxStringEnumConstraint();
			pc.addValue("N/A", "N/A", "Not applicable");
			pc.addValue("Available", "Available", "Available");
			pc.addValue("Working", "Working", "Is WORKING");
			pc.addValue("Protection", "Protection", "Is PROTECTION");
			AxxStringEnum protEnum = new AxxStringEnum();
			protEnum.setDynamicConstraint(pc);
			protEnum.setValue(value);
			super.setValue(protEnum);
		}
		
	}//~ Inner class: EqProtectionAttribute
	
	
	/**
	 * Alarm input port table: its columns are the fixed select list, and its rows are read live
	 * from the server for each port registered through addPort.
	 */
	private class AlarmReportingTable extends LocalAbstractTable {

		private Set ports;		
		public AlarmReportingTable() {
			super("AlarmReporting", "ALARM_REPORTING", null);
			setSelect(new String[] {"Id", "Description", "AdminStatus", "TriggeredWhen", "Triggered", "Severity", "LinkStatus"});
			setColumns(getSelect());
			// Orders ports by MOID so the live rows and the filtered edit map come out in a stable
			// order; a port added twice is kept once.
			this.ports = new TreeSet(new Comparator() {
				public int compare(Object o1, Object o2) {
					return ((MOID)o1).compareTo((MOID)o2);
				}
			});
		}
		
		/**
		 * Also empties the inherited row map, dropping any pending row edits.
		 */
		public void clear() {
			super.clear();
			super.getEditMap().clear();
		}
		
		/**
		 * Returns only the edits whose Id is a registered port, in port order. The map is a new
		 * copy, so changes made to it are not kept.
		 */
		public Map getEditMap() {
			Map rc = new LinkedHashMap();
			Map m = super.getEditMap();
			for (Iterator iter = this.ports.iterator(); iter.hasNext();) {
				MOID port = (MOID) iter.next();
				if (m.containsKey(port)) {
					rc.put(port, m.get(port));
				}
			}
			return rc;
		}
		
		public String getAlarmPortClass() {
			return "no.dravivio.im.AXXMETRO.device.AlarmInPort";
		}
		
		/**
		 * After clearing, chains the stored rows that belong to a known port with one live server
		 * read per port. A failed read still yields a row that holds the exception under
		 * LinkStatus and is flagged as containing an exception, so one broken port does not end
		 * the iteration.
		 */
		public Object getValue(IStatusFeedback fb) {
			clear();
			
			AxxIterator it = (AxxIterator) super.getValue(fb);
			it = new AxxIteratorWrapper(it, new Predicate() {
				public boolean evaluate(Object row) {
					AttributeList atts = (AttributeList) row;
					MOID id = (MOID) atts.getValue("Id");
					return ports.contains(id);
				}
			});
			ChainedAxxIterator rc = new ChainedAxxIterator();
			rc.add(it);
			it = new AxxIteratorWrapper(ports.iterator(), new Transformer() {
				public Object transform(Object input) {
					MOID port = (MOID) input;
					AttributeList atts = null;
					try {
						atts = getManagementServer().getAttributes(port, getSelect());
					} catch (MBeanException e) {
						atts = new AttributeList();
						atts.set("LinkStatus", e.getTargetException());
						atts.setContainsException(true);
					}
					return atts;
				}
			});
			rc.add(it);
			
			return rc; 
		}
		
		public void addPort(MOID alarmPort) {
			this.ports.add(alarmPort);
		}
		
	}//~ Inner class: AlarmReportingTable
	
	
	/**
	 * Index of expected port definitions taken from the NE type's component configuration, plus a
	 * cache of the rows built from it for each slot, installed module and expected mode.
	 */
	private class ExpectedIfRepository {
		
		/**
		 * Three levels: mode name, then group (only "expected-ports" is stored), then tag to
		 * configured value.
		 */
		private Map repo = new HashMap();
		/**
		 * Cache of built rows, keyed by slot number, module label and mode label joined with SEP.
		 */
		private Map compiledMoids = new HashMap(); 
		private final String SEP = "-";
		
		public ExpectedIfRepository() {
			ConfigManager cm = (ConfigManager) ServiceLocator.getInstance().lookup("ConfigManager", true);
			ComponentContainer container = (ComponentContainer) cm.getContainer("component", getNEType(), true);
			Map properties = container.getProperties();
			// Keys that start with "modules" are split on dots. The first two parts are skipped,
			// the third is the mode and the fourth the group, and for the group "expected-ports"
			// the fifth part names the value. So a key "modules.x.M.expected-ports.class" stores
			// its value at repo[M]["expected-ports"]["class"]. A mode map is created for every
			// mode seen, whatever its group.
			for (Iterator iter = properties.keySet().iterator(); iter.hasNext();) {
				String k = (String) iter.next();
				if (k.startsWith("modules")) {
					StringTokenizer st = new StringTokenizer(k, ".");
					st.nextToken();
					st.nextToken();
					String mode = st.nextToken();
					Map modeRepo = (Map) repo.get(mode);
					if (null == modeRepo) {
						modeRepo = new HashMap();
						repo.put(mode, modeRepo);
					}
					String group = st.nextToken();
					if ("expected-ports".equals(group)) {
						Map groupMap = (Map) modeRepo.get(group);
						if (null == groupMap) {
							groupMap = new HashMap();
							modeRepo.put(group, groupMap);
						}
						String tag = st.nextToken();
						groupMap.put(tag, properties.get(k));
					}
				}
			}
		}
		
		/**
		 * Returns one AttributeList per expected port of the slot, each holding Id,
		 * ExpectedPortInterface and InstalledInterfaceModule, plus ExpectedWavelength for optical
		 * interfaces. Rows are built once per slot, module and mode and then served from the
		 * cache, so later calls return the same row objects. When the mode has no port info, an
		 * empty array is returned and nothing is cached.
		 */
		public AttributeList[] getExpectedInterfaces(AxxEnum expectedServiceModule, AxxEnum expectedServiceMode, int slotNum, MOID slot) {
			AttributeList[] rc = new AttributeList[0];
			// Key example: slot 7, module label A and mode label B give "7-A-B".
			AttributeList[] cached = (AttributeList[]) this.compiledMoids.get(slotNum + SEP + expectedServiceModule.getLabel() + SEP + expectedServiceMode.getLabel());
			if (null == cached) {
				String label = expectedServiceMode.getLabel();
				// Mode labels of supported modes carry a trailing " *", added by
				// ExpectedModeAttribute, which is stripped so "B *" finds the same configuration
				// as "B". The cache key above still uses the marked label.
				if (label.endsWith(" *")) {
					label = label.substring(0, (label.length() - 2));
				}
				Map modeMap = (Map) this.repo.get(label);
				if (null != modeMap) {
					Map portInfoMap = (Map) modeMap.get("expected-ports");
					if (null != portInfoMap) {
						String cls = (String) portInfoMap.get("class");
						String clsId = (String) portInfoMap.get("classId");
						String oids = (String) portInfoMap.get("oids");
						String ifList = (String) portInfoMap.get("supported-interfaces");
						AxxStringEnumConstraint c = new InOrderAxxStringEnumConstraint();
						// The supported-interfaces value is a comma list. A Stack iterates from
						// the bottom, so the constraint receives the interfaces in the order they
						// are listed, and the in-order constraint keeps that order.
						StringTokenizer ifSt = new StringTokenizer(ifList, ",");
						Stack stk = new Stack();
						while (ifSt.hasMoreTokens()) {
							String tok = ifSt.nextToken();
							stk.push(tok);
						}
						for(Iterator iter = stk.iterator(); iter.hasNext();) {
							String tok = (String) iter.next();
							c.addValue(tok, tok, tok);
						}
						AxxValue ifEnum = new AxxStringEnum();
						ifEnum.setDynamicConstraint(c);
						// Starts at "none" and is replaced with the NE's current value only when
						// the slot is already in the requested mode.
						ifEnum.setValue("none");
						List oidlist = makeOids(slotNum, clsId, oids);
						cached = new AttributeList[oidlist.size()];
						int i=0;
						for(Iterator iter = oidlist.iterator(); iter.hasNext(); i++) {
							String oidElem = (String) iter.next();
							MOID m = new MOID(cls, oidElem, getNeMoid().getResourceId());
							cached[i] = new AttributeList();
							cached[i].set("Id", m);
							// An object counts as present when reading its Id succeeds; not found,
							// or any other server error, marks it absent.
							boolean present = true;
							boolean readIfEnumFromNe = false;
							try {
								getManagementServer().getAttribute(m, "Id");
								AxxEnum curExpMode = (AxxEnum) getManagementServer().getAttribute(slot, ATT_SLOT_EXPECTED_MODE);
								// The NE's expected interface is used only when the slot is
								// already set to the mode being shown; for any other mode, the
								// defaults stay in place.
								readIfEnumFromNe = curExpMode.equals(expectedServiceMode);
							} catch (InstanceNotFoundException infe) {
								present = false;
							} catch (MBeanException e) {
								present = false;
							}
							// Default value for absent ports, and for present ones whose read
							// below fails.
							AxxEnum instMod = new AxxEnum(1,"PORT_INTERFACE");
							if (present) {
								try {
									instMod = (AxxEnum) getByPath(m, "PortInterfaceSettings.InstalledInterfaceModule");
									if (readIfEnumFromNe) {
										ifEnum = (AxxValue) getByPath(m, "PortInterfaceSettings.ExpectedPortInterface");
									}
								} catch (MBeanException me) {
									log.warn("Failed to get InstalledInterfaceModule from apparently present interface module: " + m.getObjectId(), me.getTargetException());
								}
							}
							cached[i].set("ExpectedPortInterface", ifEnum);
							cached[i].set("InstalledInterfaceModule", instMod);
							// Optical ports get a wavelength column. It is read from the matching
							// InterfaceModule when the NE value was used, and is otherwise a
							// default WAVELENGTH_SET enum.
							if (isOptical(ifEnum)) {
								if (readIfEnumFromNe) {
									// The InterfaceModule id reuses the port id's part after the
									// first colon, so a port id "c:7.1" gives "63:7.1".
									String sp = m.getObjectId().getId();
									sp = sp.substring(sp.indexOf(':')+1);
									MOID portIfMod = new MOID("no.dravivio.im.AXXMETRO.shelf.InterfaceModule", "63:" + sp, m.getResourceId());
									
									QueryPathElement[] paths = new QueryPathElement[2];
									paths[0] = new QueryPathElement(null, null, null, m, null);
									paths[1] = new AnyElement();
									ManagementServer ms = (ManagementServer) ServiceLocator.getInstance().lookup("ManagementServer", true);
									ms.queryMBeans(new QueryPath(paths));
									MOIDList ml = getManagementServer().queryMBeans(portIfMod);
									portIfMod = (ml.isEmpty() ? null : ml.getMOID(0));
									
									AttributeList l = new AttributeList();
									// A failed read only logs, leaving the row without a
									// wavelength value.
									try {
										l = getManagementServer().getAttributes(portIfMod, new String[] {ATT_EXPIF_EXP_WAVELENGTH});
									} catch (MBeanException e2) {
										log.warn("Problem getting attributes:", e2.getTargetException());
									}
									cached[i].setAll(l);
								} else {
									cached[i].set(ATT_EXPIF_EXP_WAVELENGTH, new AxxEnum(2, "WAVELENGTH_SET"));
								}
							}
						}//~ FOR: create list of objs
					}
				}
			}//~ IF
			// Only a built array is cached, so a mode without configuration is looked up again on
			// the next call.
			if (null != cached) {
				this.compiledMoids.put(slotNum + SEP + expectedServiceModule.getLabel() + SEP + expectedServiceMode.getLabel(), cached);
				rc = cached;
			}
			return rc;
		}//~ getExpectedInterfaces(...)
		
		/**
		 * Compares the string form of the interface value with "24"; any other value, including
		 * the "none" default, counts as non-optical.
		 */
		private boolean isOptical(AxxValue ifEnum) {
			return ifEnum.getValue().toString().equals("24");
		}
		
	}//~ Inner class: ExpectedIfRepository
	
	/**
	 * Expands an OID pattern from configuration into object ids prefixed with clsId and a colon.
	 * ${slot} is replaced by the slot number, and an optional [a-b] range repeats the part before
	 * the bracket for each number from a to b, appending that number. Example: pattern
	 * "${slot}.[1-2]" for slot 7 and clsId "c" gives "c:7.1" and "c:7.2".
	 */
	private List makeOids(int slotNum, String clsId, String pattern) {
		ArrayList rc = new ArrayList();
		int loopStart = -1;
		int loopStop = -1;
		
		String tmp = StringUtil.substringFrom(pattern, '[', 1);
		tmp = StringUtil.substring(tmp, ']', 1);
		String[] tmpArr = new String[0];
		if (null != tmp) {
			tmpArr = tmp.split("-");
		} 
		// Without a two-number range, the loop runs once with index 0, and index 0 adds no suffix;
		// likewise, a range starting at 0 gives its first id no number. loopStop is one past b, so
		// b is included.
		if (2 == tmpArr.length) {
			loopStart = Integer.parseInt(tmpArr[0]);
			loopStop = Integer.parseInt(tmpArr[1])+1;
		} else {
			loopStart = 0;
			loopStop = 1;
		}
		for (;loopStart != loopStop; loopStart++) {
			String clone = StringUtil.substring(pattern, '[', 1);
			rc.add(clsId + ":" + clone.replaceAll("\\$\\{slot\\}", slotNum + "") + (0 < loopStart ? "" + loopStart : ""));
		}
		return rc;
	}
	
	/**
	 * Expected mode of one slot. It reads the current mode lazily and marks the modes the
	 * installed module supports. It keeps its ExpectedIfTable in step with the chosen mode and
	 * toggles the paired protection attribute and the slot's DC voltage attribute. On commit it
	 * writes the mode, waiting for an aggregate reboot where one is expected.
	 */
	private class ExpectedModeAttribute extends Committable {
		
		private ExpectedIfTable table = null;
		private String slotId;
		private MOID slotMoid;
		/**
		 * False until getValue has loaded the mode from the NE; reset after a commit so the next
		 * read fetches the new state.
		 */
		boolean inited = false;
		private AxxEnum installedMod;
		/**
		 * ModuleMode values the installed module supports. It is null until the first getValue, so
		 * commit calls getValue before using it.
		 */
		private Integer[] supportedModes = null;
		private EqProtectionAttribute prot;
		
		public ExpectedModeAttribute(String slotId, MOID slotMoid, ExpectedIfRepository expectedIfRepo, AxxEnum installedMod) throws MBeanException {
			super("ExpectedMode", slotId, "SERVICE_MODULE_SETUP", null);
			this.slotId = slotId;
			this.slotMoid = slotMoid;
			this.table = new ExpectedIfTable(slotId, slotMoid, expectedIfRepo);
			this.installedMod = installedMod;
			this.inited = false;
		}
		
		/**
		 * On first use, reads ExpectedMode from the slot and rebuilds its constraint so every
		 * value the installed module supports, plus value 1, carries a " *" label suffix. The
		 * result is stored through setValue, which also loads the interface table. A server error
		 * becomes an OperationException and leaves inited false, so the next call tries again.
		 */
		public Object getValue() {
			if (! this.inited) {
				try {
					AxxEnum expectedMode = (AxxEnum) getManagementServer().getAttribute(this.slotMoid, ATT_SLOT_EXPECTED_MODE);
					this.table.setExpectedServiceModule(expectedMode);
					AxxEnumConstraint c = (AxxEnumConstraint) expectedMode.getConstraint();
					this.supportedModes = this.readSupportedModModes(this.slotMoid, this.installedMod);
					AxxEnum[] set = c.getAxxValueSet();
					AxxEnumConstraint c2 = new AxxEnumConstraint();
					Set l = new TreeSet();
					// A TreeSet of Integers, so the membership test below compares values; value 1
					// is always marked.
					l.addAll(Arrays.asList(this.supportedModes));
					l.add(new Integer(1));
					for (int i=0; i<set.length; i++) {
						boolean inList = l.contains(new Integer(set[i].value()));
						if (inList) {
							c2.addValue(set[i].value(), set[i].getLabel() + " *", set[i].getDescription());
						} else {
							c2.addValue(set[i].value(), set[i].getLabel(), set[i].getDescription());
						}
					}
					expectedMode.setDynamicConstraint(c2);
					setValue(expectedMode);
					this.inited = true;
				} catch (MBeanException me) {
					throw new OperationException("Failed to get value: " + me.getTargetException().getMessage());	
				}
			}
			return super.getValue();
		}
		
		/**
		 * Writes the chosen expected mode to the slot. For slots 5 and 6 on a real NE, a reboot of
		 * that aggregate module is expected when the mode is one the module supports (other than
		 * value 1) and the slot's AggSlot state is 1. In that case a listener is registered before
		 * the write, and the thread then waits until a reboot-related notification arrives. Server
		 * errors become OperationException.
		 */
		public boolean commit(IStatusFeedback fb) {
			boolean rc = false;
			
			// Calling getValue first also loads supportedModes when the attribute was never read.
			AxxEnum mode = (AxxEnum) this.getValue();
			String newMode = mode.getLabel();
			fb.setStatusText("Setting Expected Mode " + newMode + " on slot " + slotId);
			
			NotificationListener nlConstate = null;
			NotificationHandler nh = null;
			try {
				ManagementServer ms = getManagementServer();
				
				boolean isAggregateSlot = ("Slot 5".equals(this.slotId) || "Slot 6".equals(this.slotId));
				boolean isAgg5Slot = "Slot 5".equals(this.slotId);
				boolean isSimulator = IMUtil.getInstance().isSimulator(getNeMoid().getResourceId());
				boolean isRunningInSimplex = false, isActiveAggSlot = false, isBootRelatedTransition = false, isBootExpected = false;
		
				//figure out whether we're dealing with a reboot-related expected mode
				if (1 != mode.value()) {
					// A boot-related transition is any mode other than 1 that appears in
					// supportedModes, and the loop stops at the first match. Example: with
					// supportedModes {4, 12}, mode 12 gives true, and mode 1 gives false without
					// searching.
					for(int i=0; i<this.supportedModes.length && ! isBootRelatedTransition; i++) {
						isBootRelatedTransition = mode.value() == this.supportedModes[i].intValue(); 
					}
				}
				
				// Lock object and flag shared with the listener below; the flag is an array so the
				// anonymous class can set it.
				final Object conOk = new Object();
				final boolean[] conRegained = new boolean[1];
				AxxEnum sysMode = null;
				// The simulator skips this setup and is reported at the end instead.
				if (! isSimulator && isAggregateSlot && isBootRelatedTransition) {
					MOID redundancy = new MOID("no.dravivio.im.AXXMETRO.device.Redundancy", "Redundancy.43", getNeMoid().getResourceId());
					sysMode = (AxxEnum) ms.getAttribute(redundancy, "SystemOperMode");
					// sysMode is kept for the status text; isRunningInSimplex only chooses which
					// text is shown, since both branches below wait the same way.
					isRunningInSimplex = sysMode.value() != 1;
		
					String activeCheckAtt = (isAgg5Slot ? "AggSlot5State" : "AggSlot6State");
					AxxEnum aggCardState = (AxxEnum) ms.getAttribute(redundancy, activeCheckAtt);
					isActiveAggSlot = aggCardState.value() == 1;
					isBootExpected = isActiveAggSlot;
					
					if (isBootExpected) {
						//A possible reboot is imminent! 
						nh = (NotificationHandler) ServiceLocator.getInstance().lookup("NotificationHandler", true);
						// Sets the flag and wakes the waiting thread for a management notification
						// of type 2 that is reboot related; all other kinds are ignored.
						nlConstate = new NotificationListener() {
							public void handleNotification(Notification notification, Object handback) {
								NeMgtNotification not = (NeMgtNotification) notification;
								switch(not.getMgtNotifType()) {
								case 2:
									if (not.isRebootRelated()) {
										synchronized (conOk) {
											conRegained[0] = true;
											conOk.notify();
										}
									}
								}
							}
							
							public void handleNotifications(List notifications, Object handback) {
								for(Iterator iter = notifications.iterator(); iter.hasNext(); ) {
									NeMgtNotification not = (NeMgtNotification) iter.next();
									handleNotification(not, handback);
								}
							}
						};
						
						final RID neRid = getNeMoid().getResourceId();
						// Passes only notifications of type 22 whose source MOID belongs to this
						// NE's resource id.
						NotificationFilter nfConLoss = new NotificationFilter() {
							public boolean match(Notification notification) {
								boolean result = false;
								if(notification.getTypeId() == 22) {
									NeMgtNotification mgtNotif = (NeMgtNotification)notification;
									RID rid = ((MOID)mgtNotif.getSource()).getResourceId();
									if(rid.equals(neRid)) {
										result = true;
									}
								}
								return result;
							}
						};
						
						// Registered before the write so a reboot notification that arrives soon
						// after setAttributes is not missed.
						nh.addNotificationListener(nlConstate, nfConLoss, null);
					}
				}
				
				AttributeList atts = new AttributeList();
				atts.add(new Attribute(ATT_SLOT_EXPECTED_MODE, mode));
				// Only ExpectedMode is sent, as a one-element list.
				getManagementServer().setAttributes(this.slotMoid, atts);
		
				if (! isSimulator && isAggregateSlot && isBootRelatedTransition) {
					if (isBootExpected && isRunningInSimplex) {
						SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						fb.setStatusText("\nNE has system mode " + sysMode.getLabel() + " - expecting AGG reboot");
						fb.setStatusText("Awaiting AGG reboot at " + fmt.format(new Date()) + "...");
						synchronized (conOk) {
							try {
								// This waits without a timeout until the listener has flagged the
								// reboot and called notify on the same object. An interrupt turns
								// into an OperationException, and the listener is still removed in
								// finally.
								while (! conRegained[0]) {
									conOk.wait();
								}
							} catch (InterruptedException e) {
								String msg = "Thread was interrupted before connection regained message was received!";
								fb.setStatusText("WARNING: " + msg);
								throw new OperationException(msg);
							}
						}
						fb.setStatusText("Connection to equipment regained at " + fmt.format(new Date()) + ".\n");
					} else if ( ! isRunningInSimplex && isBootExpected) {
						SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						fb.setStatusText("NE has system mode " + sysMode.getLabel() + " and " + this.slotId + " is active aggregate module - expecting AGG reboot");
						fb.setStatusText("Awaiting AGG reboot at " + fmt.format(new Date()) + "...");
						synchronized(conOk) {
							try {
								while (! conRegained[0]) {
									conOk.wait();
								}
							} catch (InterruptedException e) {
								String msg = "Thread was interrupted before connection regained message was received!";
								fb.setStatusText("WARNING: " + msg);
								throw new OperationException(msg);
							}
						}
						fb.setStatusText("Connection to equipment regained at " + fmt.format(new Date()) + ".");
					}
				} else if (isSimulator) {
					fb.setStatusText("NE is a simlator - no special handling performed!");
				}
				
				rc = true;
				// Forces the next getValue to re-read the mode and the supported modes from the
				// NE.
				this.inited = false;
			} catch (MBeanException me) {
				Throwable t = me.getTargetException();
				String msg = "FAILED: unable to set Expected Mode due to exception: " + t.getClass().getName() + " (" + t.getMessage() + ")";
				fb.setStatusText(msg);
				throw new OperationException(msg, this.slotMoid);
			} finally {
				// Runs on success, on error and on interrupt, so the listener does not stay
				// registered after commit returns or throws.
				if (null != nh && null != nlConstate) {
					nh.removeNotificationListener(nlConstate);
				}
			}
			return rc;
		}
		
		/**
		 * Finds the row of the slot's SupportedModuleTypes table whose ModuleType equals instMod
		 * and returns the ModuleMode values of that row's SupportedModuleModes table. The loop
		 * ends at the first row that yields modes; when no row matches, or the match has no modes,
		 * an empty array is returned.
		 */
		private Integer[] readSupportedModModes(MOID slotMoid, AxxEnum instMod) throws MBeanException {
			Integer[] rc = new Integer[0];
			
			AttRef ref = (AttRef) getByPath(slotMoid, "SupportedModuleTypes");
			ManagementServer ms = getManagementServer();	
			MOID[] modTypes = (MOID[]) ms.getAttribute(ref.getMoid(), "Rows");
			for (int i=0; i<modTypes.length && 0 == rc.length; i++) {
				AttributeList atts = ms.getAttributes(modTypes[i], new String[] { "SupportedModuleModes", "ModuleType" });
				AxxEnum modType = (AxxEnum) atts.getValue("ModuleType");
				if (modType.equals(instMod)) {
					AttRef modes = (AttRef) atts.getValue("SupportedModuleModes");
					MOID[] modeArray = (MOID[]) ms.getAttribute(modes.getMoid(),"Rows");
					rc = new Integer[modeArray.length];
					for (int j=0; j<modeArray.length; j++) {
						AxxEnum mode = (AxxEnum) ms.getAttribute(modeArray[j], "ModuleMode");
						rc[j] = new Integer(mode.value());
					}
				}
			}
			return rc;
		}
		
		/**
		 * Stores the mode, reloads the interface table for it, then updates two dependents. The
		 * protection attribute becomes Available when the mode, with any " *" stripped, is
		 * configured as "protect" and the protection attribute shows a value, and N/A otherwise.
		 * The DC voltage attribute exists only for Slot 11 or Slot 20 with a mode value above 1.
		 */
		public void setValue(Object data) {
			super.setValue(data);
			this.table.setExpectedServiceModule((AxxEnum)data);
			//Attaching protection attribute, determine whether or not the context 
			// (hence this very instance) is protectable.
			Map protectableModes;
			// Creating the shared map and reading from it are synchronized, but building the
			// per-type map happens outside the lock, so the map put last is the one kept.
			synchronized (AXXMETRO.class) {
				if (null == eqProtectableModes) {
					eqProtectableModes = new HashMap();
				}
				protectableModes = (Map) eqProtectableModes.get(getNEType());
			}
			if (null == protectableModes) {
				protectableModes = new LinkedMap();
				ConfigManager cm = (ConfigManager) ServiceLocator.getInstance().lookup("ConfigManager", true);
				ComponentContainer container = (ComponentContainer) cm.getContainer("component", getNEType(), true);
				Map properties = container.getProperties();
				for (Iterator iter = properties.keySet().iterator(); iter.hasNext();) {
					String key = (String) iter.next();
					if (key.endsWith("protectionOption")) {
						String val = (String) properties.get(key);
						// The third dotted part of the key is the mode label, so
						// "x.y.M.protectionOption" maps M to its configured value.
						String[] splits = key.split("\\.");
						protectableModes.put(splits[2], val);
					}				
				}
				synchronized (AXXMETRO.class) {
					eqProtectableModes.put(getNEType(), protectableModes);
				}
			}
			if (null != this.prot) {
				AxxEnum newVal = (AxxEnum) data;
				String label = newVal.getLabel(), val;
				if (label.endsWith(" *")) {
					label = label.substring(0,label.lastIndexOf(" *"));
				}
				val = (String) protectableModes.get(label);
				AxxStringEnum protval = (AxxStringEnum) prot.getValue();
				// prot.getValue() is null on a protection slot, so only a working slot can become
				// Available.
				if (null != protval && null != val && "protect".equals(val)) {
					this.prot.setAvailable(true);
				} else {
					this.prot.setAvailable(false);
				}
			}
			Object ctx = getContext();
			String attName = new StringBuilder().append(ctx).append(".").append("POWER_DCVOLTAGE").toString();
			// Example: Slot 20 with mode value 2 keeps its POWER_DCVOLTAGE attribute, or creates
			// one with a default VOLTAGE_LEVELS enum; Slot 20 with value 1, or any slot other than
			// 11 and 20, has it removed.
			if (! ((ctx.equals("Slot 11") || ctx.equals("Slot 20")) && 1 < ((AxxEnum)data).value())) {
				log.debug("Remove attribute: " + attName);
				removeAttribute(attName);
			} else {
				ModelAttribute powerAtt = getAttribute(attName);
				if (null == powerAtt) {
					AxxEnum enum_value = new AxxEnum(3, "VOLTAGE_LEVELS");
					powerAtt = new ModelAttribute(attName, "SERVICE_MODULE_SETUP", enum_value);
					add(powerAtt);
				}
			}
		}
		
		public ModelAttribute getExpectedIfTable() {
			return this.table;
		}

		public void setProtectionAttribute(EqProtectionAttribute protAtt) {
			this.prot = protAtt;
		}
		
	}//~ Inner class: ExpectedModeAttribute
	
	/**
	 * Expected interface table of one slot. Its rows come from ExpectedIfRepository for the slot's
	 * installed module and chosen expected mode. User edits are merged into those rows and queued
	 * in editMap, which commit writes to each port's PortInterfaceSettings and InterfaceModule.
	 */
	private class ExpectedIfTable extends Committable implements TableView {

		
		private ExpectedIfRepository expectedIfRepo;
		/**
		 * data holds the displayed rows by Id; editMap holds the same row objects for rows changed
		 * since they were last committed.
		 */
		private Map data = new LinkedMap();
		private Map editMap = new LinkedMap();
		private String id;
		private final String[] COLS = new String[] { "Id", 
						ATT_EXPIF_EXP_PORT_INTERFACE, 
						ATT_EXPIF_INSTALLED_IF_MOD,
						ATT_EXPIF_EXP_WAVELENGTH };
		private AxxEnum installed;
		private MOID moid;
		
		public ExpectedIfTable(String slotId, MOID slotMoid, ExpectedIfRepository repo) {
			super("ModuleInterfaces", slotId, "INTERFACE_MODULE_SETUP_METRO", null);
			this.id = slotId;
			this.moid = slotMoid;
			this.expectedIfRepo = repo;
			try {
				// InstalledModule is read once here and is not refreshed later.
				this.installed = (AxxEnum) getManagementServer().getAttribute(slotMoid, "InstalledModule");
			} catch (MBeanException me) {
				log.warn("Failed to read 'InstalledModule' from " + slotMoid.getObjectId(), me.getTargetException());
			}
			super.setValue(data);
		}
		
		
		public List getAllColumnNames() {
			return Arrays.asList(this.COLS);
		}


		public Map getAddMap() {
			return new HashMap();
		}


		public Set getDeleteSet() {
			return new TreeSet();
		}


		public Map getEditMap() {
			return editMap;
		}


		/**
		 * Returns true at once when nothing was edited. For each edited row, it reads the port's
		 * PortInterfaceSettings reference, turns the new ExpectedPortInterface into an integer
		 * value of the NE enum, and writes it. It then writes a wavelength to the InterfaceModule
		 * when the row holds one. Rows that finish are removed from editMap even when a later row
		 * fails, so a retry repeats only the rest.
		 */
		public boolean commit(IStatusFeedback fb) {
			boolean rc = this.editMap.isEmpty(); 
			if (! rc) {
				List done = new ArrayList();
				try {
					for (Iterator iter = this.editMap.values().iterator(); iter.hasNext();) {
						AttributeList atts = (AttributeList) iter.next();
						MOID id = atts.getValueSafe("Id", MOID.class);
						ManagementServer ms = getManagementServer();
						AttRef ref = (AttRef) ms.getAttribute(id, ATT_PORTIF_SETTINGS);
						MOID ifSettings = ref.getMoid();
						for (Iterator attIt = atts.iterator(); attIt.hasNext();) {
							Attribute att = (Attribute) attIt.next();
							if (ATT_EXPIF_EXP_PORT_INTERFACE.equals(att.getName())) {
								AxxEnum curVal = (AxxEnum) ms.getAttribute(ifSettings, att.getName());
								// A string enum from the wizard is matched by label against the NE
								// enum's constraint, while an AxxEnum already carries the integer.
								// Example: label "X" matching the constraint entry with value 5
								// sets select to 5, and no match leaves -1, which is reported as
								// an error.
								int select = -1;
								if (att.getValue() instanceof AxxStringEnum) {
									AxxStringEnum strVal = (AxxStringEnum) att.getValue();
									AxxEnumConstraint c = (AxxEnumConstraint) curVal.getConstraint();
									AxxEnum[] set = c.getAxxValueSet();
									for (int i=0; i<set.length && -1 == select; i++) {
										if (strVal.value().equals(set[i].getLabel())) {
											select = set[i].value();
										}
									}
								} else {
									AxxEnum selVal = (AxxEnum) att.getValue();
									select = selVal.value();
								}
								if (-1 < select) {
									curVal.setValue(select);
									String label = IMUtil.getInstance().getLabel(id);
									fb.setStatusText("Setting expected port interface to " + curVal.getLabel() + " on " + label);
									Attribute newAtt = new Attribute(att.getName(), curVal);
									getManagementServer().setAttribute(ifSettings, newAtt);
									
									//Set special case attributes (currently WDM wavelength only)
									AttributeList tmp = new AttributeList();
									// The merged row holds a wavelength when the repository
									// supplied one for an optical port or setValue added one on a
									// switch to CWDM.
									if (null != atts.getValue(ATT_EXPIF_EXP_WAVELENGTH)) {
										tmp.add(atts.getAttribute(ATT_EXPIF_EXP_WAVELENGTH));
									}
									if(! tmp.isEmpty()) {
										fb.setStatusText("Updating interface module configuration: " + label);
										
										String oid = ifSettings.getObjectId().getId();
										// Derives the InterfaceModule id from the settings object
										// id, keeping everything from the first colon, so a
										// settings id "p:7.1" gives "63:7.1". A missing module is
										// ignored.
										MOID ifMod = new MOID("no.dravivio.im.AXXMETRO.shelf.InterfaceModule", "63" + oid.substring(oid.indexOf(':')), ifSettings.getResourceId());
										try {
											getManagementServer().setAttributes(ifMod, tmp);
										} catch (InstanceNotFoundException infe) {}
									}
								} else {
									String msg = "Unable to map string value '" + curVal.getLabel() +
										"' to " + "integer value in enum '" + curVal.getConstraintId() + "'";
									log.warn(msg);
									fb.setStatusText("ERROR: " + msg);
								}
							}
						}
						done.add(id);
					}
					// True only when every edited row got through without an exception.
					rc = done.size() == this.editMap.size();
				} catch (MBeanException e) {
					Exception t = e.getTargetException();
					fb.setStatusText("FAIL: Caught exception (" + t.getClass().getName() + "): " + t.getMessage());
				} finally {
					for (Iterator iter = done.iterator(); iter.hasNext();) {
						MOID m = (MOID) iter.next();
						this.editMap.remove(m);
					}
				}
			}
			return rc;
		}


		/**
		 * Rebuilds the displayed rows for a new mode. The slot number is the part of the context
		 * id after the space, so "Slot 7" gives 7, and an id in any other form makes parseInt
		 * throw.
		 */
		public void setExpectedServiceModule(AxxEnum expected) {
			this.data.clear();
			int slotNum = -1;
			String tmp = StringUtil.substringFrom(this.id, ' ', 1);
			slotNum = Integer.parseInt(tmp);
			AttributeList[] interfaces = this.expectedIfRepo.getExpectedInterfaces(this.installed, expected, slotNum, this.moid);
			for (int i=0; i<interfaces.length; i++) {
				this.data.put(interfaces[i].getValue("Id"), interfaces[i]);
			}
			super.setValue(data);
		}
		
		/**
		 * A Map replaces all rows. A single AttributeList is merged into the existing row with the
		 * same Id, which must already be in data; the merged row is moved to the end of editMap,
		 * and the table is marked dirty.
		 */
		public void setValue(Object change) {
			if (change instanceof Map) {
				data = (Map) change;
			} else {
				AttributeList atts = (AttributeList) change;
				MOID id = (MOID) atts.getValue("Id");
				// Id is removed from the incoming list so it does not overwrite the stored row's
				// Id.
				AttributeList curAtts = (AttributeList) this.data.get(id);
				atts.removeAttribute("Id");
				Attribute newPortIf = atts.getAttribute(ATT_EXPIF_EXP_PORT_INTERFACE);
				if(null != newPortIf) {
					String newIface = null;
					String oldIface = null;
					Object current = curAtts.getValue(ATT_EXPIF_EXP_PORT_INTERFACE);
					if(current instanceof AxxStringEnum) {
						oldIface = ((AxxStringEnum)current).getLabel();
					} else {
						oldIface = ((AxxEnum) current).getLabel();
					} 
					if(newPortIf.getValue() instanceof AxxStringEnum) {
						AxxStringEnum enum_value = (AxxStringEnum) newPortIf.getValue();
						newIface = enum_value.getLabel();
					} else {
						AxxEnum enum_value = (AxxEnum) newPortIf.getValue();
						newIface = enum_value.getLabel();
					}
					// Only a real change of interface touches the wavelength: switching to CWDM
					// adds a fresh WAVELENGTH_SET value, and any other switch removes it from both
					// the stored row and the change.
					if(! oldIface.equals(newIface)) {
						if(newIface.equals("CWDM")) {
							AxxEnum set = new AxxEnum("WAVELENGTH_SET");
							atts.set(ATT_EXPIF_EXP_WAVELENGTH, set);
						} else {
							curAtts.removeAttribute(ATT_EXPIF_EXP_WAVELENGTH);
							atts.removeAttribute(ATT_EXPIF_EXP_WAVELENGTH);
						}
					}
				}
				
				curAtts.setAll(atts);
				this.editMap.remove(id);
				this.editMap.put(id, curAtts);
			}
			super.setValue(this.data);
			super.setDirty(true);
		}
		
		public Object getValue(IStatusFeedback fb) {
			return new AxxIteratorWrapper(this.data.values().iterator());
		}


		public Object getValue() {
			return getValue((IStatusFeedback)null);
		}
	
	}//~ Inner class: ExpectedIfTable
	
	/**
	 * Inherited per-slot attributes are removed before the device-specific ones are added under
	 * the same names. initServiceModule relies on the INSTALLED_MODULE attributes it adds first
	 * when it creates the expected-mode attributes.
	 */
	protected void initAttributes() throws MBeanException {
		super.initAttributes();

		
		
		add(new AggStateAttribute("AGGSTATEOK", Boolean.TRUE));
		add(new AggStateDescriptionAttribute("AGGSTATE_DESCRIPTION", ""));
		
		// Only slots 1 to 4 lose the inherited alarm reporting here; initServiceModule adds
		// SLOT_ALARM_REPORTING again for every slot.
		removeAttribute("Slot 1." + "SLOT_ALARM_REPORTING");
		removeAttribute("Slot 2." + "SLOT_ALARM_REPORTING");
		removeAttribute("Slot 3." + "SLOT_ALARM_REPORTING");
		removeAttribute("Slot 4." + "SLOT_ALARM_REPORTING");
		
		String[] slots = new String[] { "Slot 1", "Slot 2", "Slot 3", "Slot 4", "Slot 5", "Slot 6", "Slot 7", "Slot 8", "Slot 9", "Slot 10", "Slot 11", "Slot 20", "Slot 21" };
		// The inherited ExpectedMode and SLOT_CONFIG_MODE are removed for all 13 slots, so
		// ExpectedModeAttribute can take the ExpectedMode names.
		for (int i=0; i<slots.length; i++) {
			removeAttribute(slots[i] + "." + ATT_SLOT_EXPECTED_MODE);
			removeAttribute(slots[i] + "." + "SLOT_CONFIG_MODE");
		}
		
		MOID eqRoot = getNeMoid(); 
		
		initBasicInfo(eqRoot);

		initTimeSettings();
		

        //Alarm reporting
        initAlarmReporting();
		
		//Alarm configuration
        initAlarmConfiguration();
		
		
		//Service Modules
		MOID[] roots = new MOID[] {
			getSlot1MOID(),
			getSlot2MOID(),
			getSlot3MOID(),
			getSlot4MOID(),
			getSlot5MOID(),
			getSlot6MOID(),
			getSlot7MOID(),
			getSlot8MOID(),
			getSlot9MOID(),
			getSlot10MOID(),
			getSlot11MOID(),
			getSlot20MOID(),
			getSlot21MOID()
		};
		add(new WFModel.IdAttribute(this, "SLOTS", slots));
		// TRAFFICSLOTS holds the first ten entries, Slot 1 to Slot 10. slots and roots must stay
		// in the same order because initServiceModule pairs them by index.
		String[] trafficSlots = new String[10];
		System.arraycopy(slots, 0, trafficSlots, 0, 10);
		add(new WFModel.IdAttribute(this, "TRAFFICSLOTS", trafficSlots));
		initServiceModule(slots, roots);

		initSynchronization();
	
	}

	/**
	 * Reads AggState from the helper object once and caches the answer: true when the value is
	 * below 10. If the read fails, it logs and keeps true, which is also cached, so later calls do
	 * not retry.
	 */
	private class AggStateAttribute extends ModelAttribute {
		
		private Boolean state = null;
		
		public AggStateAttribute(String name, Object defVal) {
			super(name, defVal);
		}
		
		public Object getValue() {
			if (this.state == null) {
				this.state = Boolean.TRUE;
				try {
					MOID aggHelper = new MOID("no.dravivio.im.AXXMETRO.shelf.AggStateHelper", "aggStateHelper", getResourceId());
					AxxEnum stateValue = (AxxEnum)server.getAttribute(aggHelper, "AggState");
					this.state = new Boolean(stateValue.value() < 10);
				} catch (Exception ex) {
					log.warn("Unable to get information about AGG card state.", ex);
				}
			}
			return this.state;
		}
	}
	
	private class AggStateDescriptionAttribute extends ModelAttribute {
		public AggStateDescriptionAttribute(String name, Object defVal) {
			super(name, defVal);
		}
		
		/**
		 * Read on every call with no caching; any error becomes a readable message instead of an
		 * exception.
		 */
		public Object getValue() {
			String rc = "";
			try {
				MOID aggHelper = new MOID("no.dravivio.im.AXXMETRO.shelf.AggStateHelper", "aggStateHelper", getResourceId());
				rc = (String)server.getAttribute(aggHelper, "AggDetails");
			} catch (Exception ex) {
				rc = "Unexpected error occured when retreiving the AGG " +
					 "state details.\n"+
					 ex.getClass().getName() + ":" +
					 ex.getMessage();
			}
			return rc;
		}
	}
	

	/**
	 * Builds per-slot attributes in a fixed order: installed module, expected mode (slots 5 and 6
	 * first), install and service state, and redundancy for the aggregate slots. It continues with
	 * software and hardware inventory, protection, alarm reporting and description, and finally
	 * adds each slot's expected interface table. Later steps look up attributes added earlier by
	 * name.
	 */
	private void initServiceModule(String[] slots, MOID[] roots) {
		
		addAllAttributes("INSTALLED_MODULE", 
						 slots,
						 "SERVICE_MODULE_SETUP", 
						 roots,
						 "InstalledModule", 
						 IMAttribute.class);
		
		ExpectedIfRepository repo = new ExpectedIfRepository();
		ExpectedModeAttribute expAtt = null;
		try {
			// Slots 5 and 6 share one try, so a failure on Slot 5 also leaves Slot 6 without an
			// expected-mode attribute; the loop below skips both.
			expAtt = new ExpectedModeAttribute("Slot 5", getSlot5MOID(), repo, (AxxEnum) getValue("Slot 5." + "INSTALLED_MODULE"));
			add(expAtt);
			expAtt = new ExpectedModeAttribute("Slot 6", getSlot6MOID(), repo, (AxxEnum) getValue("Slot 6." + "INSTALLED_MODULE"));
			add(expAtt);
		} catch (MBeanException me) {
			log.warn("Failed to initialize expected mode attribute for AGG module.",me.getTargetException());
		}
		for (int i=0; i<roots.length; i++) {
			if (! "Slot 5".equals(slots[i]) && ! "Slot 6".equals(slots[i])) {
				try {
					expAtt = new ExpectedModeAttribute(slots[i], roots[i], repo, (AxxEnum) getValue(slots[i] + "." + "INSTALLED_MODULE"));
					add(expAtt);
				} catch (MBeanException me) {
					log.warn("Failed to create attribute for expected mode/interfaces for " + slots[i], me.getTargetException());
				}
			}
		}
		
		addAllAttributes("INSTALLED_STATE", 
				 		 slots, "SERVICE_MODULE_SETUP", 
				 		 roots, "InstallState", IMAttribute.class);
		addAllAttributes("SERVICE_STATE", 
				 		 slots, "SERVICE_MODULE_SETUP", 
				 		 roots, "ServiceState", 
				 		 IMAttribute.class);
		add(new IMAttribute("SYSTEM_OPER_MODE","Slot 5", "SERVICE_MODULE_SETUP", getDeviceMOID(), "Redundancy.SystemOperMode"));
		add(new IMAttribute("AGG_STATE","Slot 5", "SERVICE_MODULE_SETUP", getDeviceMOID(), "Redundancy.AggSlot5State"));
		add(new IMAttribute("SYSTEM_OPER_MODE","Slot 6", "SERVICE_MODULE_SETUP", getDeviceMOID(), "Redundancy.SystemOperMode"));
		add(new IMAttribute("AGG_STATE","Slot 6", "SERVICE_MODULE_SETUP", getDeviceMOID(), "Redundancy.AggSlot6State"));
		
		//Inventory: HW
		AttributeList discriminator = new AttributeList();
		// The empty discriminator takes every hardware row. The same list then gets Type set, so
		// the software inventory keeps only rows of that SOFTWARE_TYPE value.
		Map hwInventory = getInventory("Inventory.ModuleHwInventory", discriminator);
		//Inventory: SW
		AxxEnum typeEnum = new AxxEnum(1, "SOFTWARE_TYPE");
		discriminator.set("Type", typeEnum);
		Map swInventory = getInventory("Inventory.SwInventory", discriminator);
		
		// A single N/A enum shared by the placeholder attributes of slots missing from the
		// inventory.
		AxxEnumConstraint c = new AxxEnumConstraint();
		c.addValue(0, "N/A", "N/A");
		AxxEnum notApplicable = new AxxEnum(0, c);
		notApplicable.setDynamicConstraint(c);
		for (int i=0; i<slots.length; i++) {
			AttributeList swAtts = (AttributeList) swInventory.get(slots[i]);
			if(null != swAtts) {
				MOID id = (MOID) swAtts.getValue("Id");
				add(new IMAttribute("MODULESW_TYPE", slots[i], "SERVICE_MODULE_SETUP", id, "Type"));
				add(new IMAttribute("MODULESW_NAME", slots[i], "SERVICE_MODULE_SETUP", id, "Name"));
				add(new IMAttribute("MODULESW_PRODNUM", slots[i], "SERVICE_MODULE_SETUP", id, "ProductNumber"));
				add(new IMAttribute("MODULESW_ICS", slots[i], "SERVICE_MODULE_SETUP", id, "Ics"));
			} else {
				add(new ModelAttribute(slots[i] + "." + "MODULESW_TYPE", "SERVICE_MODULE_SETUP", notApplicable));
				add(new ModelAttribute(slots[i] + "." + "MODULESW_NAME", "SERVICE_MODULE_SETUP", notApplicable));
				add(new ModelAttribute(slots[i] + "." + "MODULESW_PRODNUM", "SERVICE_MODULE_SETUP", notApplicable));
				add(new ModelAttribute(slots[i] + "." + "MODULESW_ICS", "SERVICE_MODULE_SETUP", notApplicable));
			}
			AttributeList rowAtts = (AttributeList) hwInventory.get(slots[i]);
			if (null != rowAtts) {
				MOID id = (MOID) rowAtts.getValue("Id");
				add(new IMAttribute("SLOTHWMOD", slots[i], "SERVICE_MODULE_SETUP", id, "ModuleType"));
				add(new IMAttribute("SLOTHWNAME", slots[i], "SERVICE_MODULE_SETUP", id, "Name"));
				add(new IMAttribute("SLOTHWPRODNUM", slots[i], "SERVICE_MODULE_SETUP", id, "ProductNumber"));
				add(new IMAttribute("SLOTHWICS", slots[i], "SERVICE_MODULE_SETUP", id, "Ics"));
				add(new IMAttribute("SLOTHWSERIALNUM", slots[i], "SERVICE_MODULE_SETUP", id, "SerialNumber"));
			} else {
				add(new ModelAttribute(slots[i] + "." + "SLOTHWMOD", "SERVICE_MODULE_SETUP", notApplicable));
				add(new ModelAttribute(slots[i] + "." + "SLOTHWNAME", "SERVICE_MODULE_SETUP", notApplicable));
				add(new ModelAttribute(slots[i] + "." + "SLOTHWPRODNUM", "SERVICE_MODULE_SETUP", notApplicable));
				add(new ModelAttribute(slots[i] + "." + "SLOTHWICS", "SERVICE_MODULE_SETUP", notApplicable));
				add(new ModelAttribute(slots[i] + "." + "SLOTHWSERIALNUM", "SERVICE_MODULE_SETUP", notApplicable));
			}
			
			//Slot wizard
			AxxStringEnumConstraint pc = new AxxStringEnumConstraint("COM_PROT_ENUM");
			pc.addValue("N/A", "N/A", "Not applicable");
			pc.addValue("Available", "Available", "Available");
			pc.addValue("Working", "Working", "Is WORKING");
			pc.addValue("Protection", "Protection", "Is PROTECTION");
			AxxStringEnum protEnum = new AxxStringEnum();
			protEnum.setDynamicConstraint(pc);
			if ( ! "Slot 5".equals(slots[i]) && ! "Slot 6".equals(slots[i]) ) {
				// The slot number is the text after the last space, so "Slot 10" gives 10.
				int sn = Integer.parseInt(slots[i].substring(slots[i].lastIndexOf(' ') + 1));
				//getProtectionInfo() may append a qualifier such as " (active)"; only the first word is kept
				AxxEnum expected = null;
				try {
					expected = (AxxEnum) getManagementServer().getAttribute(roots[i], ATT_SLOT_EXPECTED_MODE);
				} catch (MBeanException e) {}
				// A failed read of ExpectedMode gives N/A; otherwise the state comes from the
				// tributary module's protection info.
				String val = (null == expected) ? "N/A" : getProtectionInfo(expected, CLASS_TRIB_MODULE_NODE, CLSID_TRIB_MODULE_NODE, sn);
				if (-1 < val.indexOf(' ')) {
					val = val.substring(0, val.indexOf(' '));
				}
				protEnum.setValue(val);
				EqProtectionAttribute protAtt = new EqProtectionAttribute(slots[i], protEnum, sn, roots[i]);
				// Each odd index (Slot 2, 4, 8, 10 and 20) becomes the protection slot of the
				// entry before it, whose attribute was added in the previous pass. Slots 1, 3, 7,
				// 9, 11 and 21 are working slots. Indices 4 and 5 are Slot 5 and 6, which take the
				// other branch.
				if ( (i+1) % 2 == 0) {
					EqProtectionAttribute prev = (EqProtectionAttribute) getAttribute(slots[i-1] + "." + "SlotProtection");
					protAtt.setIsProtectionSlot(true);
					prev.setProtection(protAtt);
				} else {
					protAtt.setIsProtectionSlot(false);
				}
				// The expected-mode attribute needs the protection attribute to toggle it between
				// Available and N/A when the mode changes.
				ExpectedModeAttribute expMod = (ExpectedModeAttribute)getAttribute(slots[i] + "." + ATT_SLOT_EXPECTED_MODE);
				expMod.setProtectionAttribute(protAtt);
				add(protAtt);
			} else {
				// Slots 5 and 6 get a plain attribute fixed at N/A.
				protEnum.setValue("N/A");
				add(new ModelAttribute(slots[i] + "." + "SlotProtection", "SERVICE_MODULE_SETUP", protEnum));
			}
		}
		
		addAllAttributes("SLOT_ALARM_REPORTING", 
				slots, 
				"SERVICE_MODULE_SETUP",
				roots, 
				"AlarmReporting", 
				SlotAlarmReporting.class);
		
		addAllAttributes("SLOT_DESCRIPTION", 
						 slots, 
						 "SERVICE_MODULE_SETUP", 
						 roots, 
						 "Description", 
						 IMAttribute.class);
		
		//expected ports
		
		for (int i=0; i<roots.length; i++) {
			// Tables are added last, after all ExpectedMode attributes exist, under the name each
			// table was created with.
			expAtt = (ExpectedModeAttribute) getAttribute(slots[i] + ".ExpectedMode");
			add(expAtt.getExpectedIfTable());
		} 
	}
	
	/**
	 * Walks the dotted path from the device object, following one AttRef per segment to a table,
	 * and reads all attribute names of its row class. It returns the rows that match every
	 * discriminator attribute, keyed "Slot N". Errors are logged, and whatever was collected so
	 * far is returned.
	 */
	private Map getInventory(String path, AttributeList discriminator) {
		Map rc = new LinkedMap();
		MOID cur = getDeviceMOID();
		StringTokenizer st = new StringTokenizer(path, ".");
		try {
			while(st.hasMoreTokens()) {
				String node = st.nextToken();
				AttRef r = (AttRef)getManagementServer().getAttribute(cur, node);
				cur = r.getMoid();
			}
			// A path that ends on a null reference, or back at the device object, yields an empty
			// map.
			if (null != cur && ! getDeviceMOID().equals(cur)) {
				AxxMBTableMBean table = (AxxMBTableMBean) MBeanProxy.createInstance(cur, getManagementServer());
				MBeanInfo info = getManagementServer().getMBeanInfo(new MOID(table.getRowClassname(), null, getNeMoid().getResourceId()));
				MBeanAttributeInfo[] mbAtts = info.getAttributes();
				List tmpAtts = new ArrayList();
				for(int i = 0; i<mbAtts.length; i++) {
					tmpAtts.add(mbAtts[i].getName());
				}
				String[] atts = (String[])tmpAtts.toArray(new String[tmpAtts.size()]);
				AxxIterator it = table.getRowIterator(atts);
				while(it.hasNext()) {
					// Rows are fetched ten at a time.
					Object o[] = it.next_n(10);
					for (int i = 0 ; i<o.length; i++) {
						AttributeList rowAtts = ((MoAttributeList)o[i]).getAttributeList();
						//Check for all discriminators:
						boolean add = true;
						// An empty discriminator accepts every row.
						for(Iterator iter = discriminator.iterator(); iter.hasNext() && add; ) {
							Attribute att = (Attribute)iter.next();
							add = att.getValue().equals(rowAtts.getValue(att.getName())); 
						}
						if (add) {
							MOID id = (MOID)rowAtts.getValue("Id");
							String oid = id.getObjectId().getId();
							// The key comes from the row id after the last colon, cut at the first
							// dot, so "c:7.1" gives "Slot 7". A later row for the same slot
							// replaces the earlier one.
							String slotId = "Slot " + oid.substring(oid.lastIndexOf(':')+1);
							if (-1 < slotId.indexOf('.')) {
								slotId = StringUtil.substring(slotId, '.', 1);
							}
							rc.put(slotId, rowAtts);
						}
					}
				}
			}
		} catch (MBeanException me) {
			log.warn("Failed to load inventory '" + path + "'", me.getTargetException());
		} catch (ClassNotFoundException e) {
			log.error("Failed to load inventory due to class not found: " + e.getMessage(), e);
		} catch (AxxRuntimeException are) {
			log.warn("Failed to load inventory '" + path + "': " + are.getMsg().getMsg(), are);
		}
		return rc;
	}
	
	/**
	 * Adds the alarm configuration, persistency, threshold and suppression tables on device
	 * sub-objects, then one DC voltage attribute for each Power object found on the NE.
	 */
	private void initAlarmConfiguration() {
		IMTable tmp = new IMTable("ALARM_CONFIG_TABLE", 
					"ALARM_CONFIGURATION", 
					getDeviceMOID(),
					"NotificationConfig.AlarmConfig", 
					new String[] { "Id", "MoClass", "Severity", "NotificationId", "ProbableCause", "ProbableCauseQualifier" },
					"no.dravivio.im.AXXMETRO.notification.AlarmConfig");
		// Each table converts its rows with its own MoAttributeListTransformer.
		tmp.setTransformer(tmp.new MoAttributeListTransformer(tmp));
		add(tmp);
		
		tmp = new IMTable("ALARM_PERSISTENCY_TABLE", 
				"ALARM_CONFIGURATION", 
				getDeviceMOID(),
				"NotificationConfig.AlarmPersistencyConfig",
				new String[] { "Id", "OnFilter", "OffFilter", "Category" },
				"no.dravivio.im.AXXMETRO.notification.AlarmPersistency");
		tmp.setTransformer(tmp.new MoAttributeListTransformer(tmp));
		add(tmp);
		
		tmp = new IMTable("ALARM_THRESHOLD_TABLE", 
				"ALARM_THRESHOLD", 
				getDeviceMOID(),
				"NotificationConfig.SdThreshold",
				new String[] { "Id", "MoClass", "SdThreshold" },
				"no.dravivio.im.AXXMETRO.notification.SdThreshold");
		tmp.setTransformer(tmp.new MoAttributeListTransformer(tmp));
		add(tmp);
		
		tmp = new IMTable("PJE_THRESHOLD_TABLE", 
						  "ALARM_THRESHOLD", 
						  getDeviceMOID(),
						  "NotificationConfig.PjeThreshold",
						  new String[] { "Id", "PjeThreshold", "TP" },
						  "no.dravivio.im.AXXMETRO.notification.PjeThresholdEntry");
		tmp.setTransformer(tmp.new MoAttributeListTransformer(tmp));
		add(tmp);
		
		tmp = new IMTable("ALARM_VC_TABLE",
				"ALARM_SUPPRESSION_METRO",
				getDeviceMOID(),
				"NotificationConfig.AlarmReportingVc",
				new String[] { "Id", "VcMoClass", "DegAlarms", "SsfAlarms", "ExcAlarms", "RdiAlarms" },
				"no.dravivio.im.AXXMETRO.notification.AlarmReportingVc");
		tmp.setTransformer(tmp.new MoAttributeListTransformer(tmp));
		add(tmp);
		
		tmp = new IMTable("ALARM_TUAU_TABLE",
				"ALARM_SUPPRESSION_METRO",
				getDeviceMOID(),
				"NotificationConfig.AlarmReportingTuAu",
				new String[] { "Id", "TuAuMoClass", "AisAlarm" },
				"no.dravivio.im.AXXMETRO.notification.AlarmReportingTuAu");
		tmp.setTransformer(tmp.new MoAttributeListTransformer(tmp));
		add(tmp);
		
		tmp = new IMTable("ALARM_E1_TABLE",
				"ALARM_SUPPRESSION_METRO",
				getDeviceMOID(),
				"NotificationConfig.AlarmReportingE1",
				new String[] { "Id", "AisAlarms", "E1" },
				"no.dravivio.im.AXXMETRO.notification.AlarmReportingE1");
		tmp.setTransformer(tmp.new MoAttributeListTransformer(tmp));
		add(tmp);
		
		tmp = new IMTable("ALARM_AUX_TABLE",
				"ALARM_SUPPRESSION_METRO",
				getDeviceMOID(),
				"NotificationConfig.AlarmReportingAux",
				new String[] { "Id", "AuxPort", "AisAlarms" },
				"no.dravivio.im.AXXMETRO.notification.AlarmReportingAux");
		tmp.setTransformer(tmp.new MoAttributeListTransformer(tmp));
		add(tmp);
		
        MOID powerMod = new MOID(CLASS_POWER, null, getNeMoid().getResourceId());
        MOIDList powerMods = getManagementServer().queryMBeans(powerMod);
        for(Iterator iter = powerMods.iterator(); iter.hasNext();) {
        	powerMod = (MOID)iter.next();
        	// Lets extract slot number
        	String slotNum = powerMod.getObjectId().getId();
        	// The slot is the id part between the first colon and the next dot, so an id
        	// "138:11.1" gives the context "Slot 11".
        	slotNum = StringUtil.substringFrom(slotNum, ':', 1);
			slotNum = StringUtil.substring(slotNum, '.', 1);
						
			add(new IMAttribute("POWER_DCVOLTAGE", 
								"Slot " + slotNum,
								"SERVICE_MODULE_SETUP", 
								powerMod, "DCvoltage"));
        }
	}

	/**
	 * Adds the device-wide alarm reporting switches and thresholds, then an alarm port table
	 * filled with every AlarmInPort object the server finds for this NE.
	 */
	private void initAlarmReporting() {
		add(new IMAttribute("MASTER_ALARM_REPORTING","ALARM_REPORTING_METRO",getDeviceMOID(),"NotificationConfig.NotificationReporting"));
        add(new NIMAlarmReporting("NIM_ALARM_REPORTING","ALARM_REPORTING_METRO",  getDeviceMOID(),"NotificationConfig.NIMAlarms"));
        add(new PJEAlarmReporting("PJE_ALARM_REPORTING","ALARM_REPORTING_METRO",  getDeviceMOID(),"NotificationConfig.PJEAlarms"));
        add(new LCASAlarmReporting("LCAS_ALARM_REPORTING","ALARM_REPORTING_METRO",  getDeviceMOID(),"NotificationConfig.LCASExtendedAlarms"));
        add(new IMAttribute("GFP_ALARM_REPORTING","ALARM_REPORTING_METRO",getDeviceMOID(),"NotificationConfig.AlarmReportingGfp.AlarmReporting"));
        add(new IMAttribute("GFP_HEC_THRESHOLD","ALARM_REPORTING_METRO",getDeviceMOID(),"NotificationConfig.AlarmReportingGfp.HecUncorrelatedThreshold"));
        add(new IMAttribute("GFP_PAYLOAD_CRC_THRESHOLD","ALARM_REPORTING_METRO",getDeviceMOID(),"NotificationConfig.AlarmReportingGfp.PayloadCrcFailThreshold"));
        
        AlarmReportingTable alarmRepTab = new AlarmReportingTable();
        MOID qm = new MOID(alarmRepTab.getAlarmPortClass(), null, getNeMoid().getResourceId()); 
        MOIDList ml = getManagementServer().queryMBeans(qm);
        for (Iterator iter = ml.iterator(); iter.hasNext();) {
			MOID alarmPort = (MOID) iter.next();
			alarmRepTab.addPort(alarmPort);
		}
        add(alarmRepTab);
	}
	
	/**
	 * Replaces the inherited time attributes with ones read from the device's TimeProtocol object;
	 * TIME is linked to NTP_ENABLE in set().
	 */
	private void initTimeSettings() {
		//Remove the inherited time attributes ...
		removeAttribute("TIME");
		removeAttribute("NE_TIME");
		removeAttribute("TIMESERVER_IP");
		removeAttribute("SERVER_TIME");

		//... and add the device specific ones.
		add(new IMAttribute("TIMESERVER_IP", "CONFIGURE_NTP", getDeviceMOID(), "TimeProtocol.ServerIpAddress")); 
		add(new IMAttribute("NTP_ENABLE", "CONFIGURE_NTP", getDeviceMOID(), "TimeProtocol.NtpEnable"));
		add(new TimeAttribute("TIME"));
		add(new ServerTime("SERVER_TIME", "CONFIGURE_NTP", getDeviceMOID(), "TimeProtocol.Time")); 
		add(new IMAttribute("NE_TIME", "CONFIGURE_NTP", getDeviceMOID(), "TimeProtocol.Time"));
		add(new IMAttribute("UPTIME",
				"TIME_DATE",
				getDeviceMOID(),
				"System.UpTime"));
		add(new IMAttribute("TIMEZONE", "CONFIGURE_NTP", getDeviceMOID(), "TimeProtocol.TimeZone"));
	}

	/**
	 * Adds the basic setup attributes on eqRoot, plus the user and notification subscriber tables
	 * on the device object.
	 */
	protected void initBasicInfo(MOID eqRoot) {
		add(new IMAttribute("NATIVE_NAME","BASIC_SETUP_METRO",eqRoot,"NativeName"));
		add(new IMAttribute("LOCATION","BASIC_SETUP_METRO",eqRoot,"Location"));
		add(new IMAttribute("OWNER","BASIC_SETUP_METRO",eqRoot,"Owner"));
		add(new IMAttribute("PRODNAME","BASIC_SETUP_METRO",eqRoot,"ProdName"));
		IMTable tmp = new IMTable("USERS",
								  "BASIC_SETUP_METRO",
								  getDeviceMOID(),
								  "UserManagement.User", 
								  new String[] { "Id", "ExpiryDate", "FailedLogin", "Role", "Created", "UserName", "PasswordExpiryDate", "LastLogin" },
								  "no.dravivio.im.AXXMETRO.security.User");
		tmp.setTransformer(tmp.new MoAttributeListTransformer(tmp));
		add(tmp);
		
		tmp = new IMTable("NOTIF_SUBSC",
				"BASIC_SETUP_METRO",
				getDeviceMOID(), 
				"NotificationConfig.NotificationSubscriber",
				new String[] { "Id", "IpAddress", "PortDestination", "Name", "NotificationReporting" },
				"no.dravivio.im.AXXMETRO.notification.NotificationSubscriber");
		tmp.setTransformer(tmp.new MoAttributeListTransformer(tmp));
		add(tmp);
	}
	
	/**
	 * Adds Slot, Port and PortDescription to a sync source row from its SyncPort. SyncPort is
	 * either an AxxMOIDEnum whose value is "slot.port", or a MOID whose id after the colon is
	 * "slot.port".
	 */
	private class SlotPortDecorator implements Transformer {
		
		boolean slot, port;
		
		public SlotPortDecorator(boolean addSlot, boolean addPort) {
			this.slot = addSlot;
			this.port = addPort;
		}
	
		/**
		 * Example: a SyncPort id "p:3.2" gives Slot 3 and Port 2. A slot part starting with "0"
		 * takes the description from the enum label instead of the server, and a server error
		 * leaves PortDescription unset. A null MOID marks Slot, Port and SyncPort as not available
		 * and flags the row.
		 */
		public Object transform(Object input) {
			AttributeList atts = (AttributeList) input;
			Object o = atts.getValue("SyncPort");
			String slotport = null;
			if (o instanceof AxxMOIDEnum) {
				slotport = ((AxxMOIDEnum)o).value();
			} else {
				MOID m = (MOID) o;
				if ( ! m.isNull() ) {
					slotport = m.getObjectId().getId();
					slotport = slotport.substring(slotport.indexOf(':') + 1);
				}
			}
			
			if (null != slotport) {
				String[] ints = slotport.split("\\.");
				atts.set("Slot", AxxInteger.create(Integer.parseInt(ints[0]), null, null));
				atts.set("Port", AxxInteger.create(Integer.parseInt(ints[1]), null, null));
				try {
					if ( ! slotport.startsWith("0") ) {
						MOID synchPort = null;
						if (o instanceof AxxMOIDEnum) {
							synchPort = (MOID) ((AxxMOIDEnum)o).getLabel();
						} else {
							synchPort = (MOID) o;
						}
						atts.set("PortDescription", getManagementServer().getAttribute(synchPort, "Description"));
					} else {
						atts.set("PortDescription", ((AxxMOIDEnum)atts.getValue("SyncPort")).getLabel());
					}
				} catch (MBeanException e) {
				}
			} else {
				atts.set("Slot", new AttributeNotFoundException("Slot", "Slot not available"));
				atts.set("Port", new AttributeNotFoundException("Port", "Port not available"));
				atts.set("SyncPort", new AttributeNotFoundException("SyncPort", "SyncPort not available"));
				atts.setContainsException(true);
			}
			// Rows without Type get it from SyncSourceType.
			if(null == atts.getValue("Type")) {
				atts.set("Type", atts.getValue("SyncSourceType"));
			}
			return atts;
		}
		
	}//~ Inner class for Transformer
	
	/**
	 * Sync source table whose rows pass through SlotPortDecorator on every read; addSlot and
	 * addPort record whether the given columns include Slot or Port.
	 */
	private class MetroSynchSourceTable extends SynchSourceTable {
		boolean addSlot = false, addPort = false;
		public MetroSynchSourceTable(String attName, String activity, MOID deviceMOID, String att, String[] cols, String source) {
			super(attName, activity, deviceMOID, att, cols, source);
			for(int i=0; i<cols.length; i++) {
				if (cols[i].equals("Slot")) {
					addSlot = true;
				} else if (cols[i].equals("Port")) {
					addPort = true;
				}
			}
		}
		protected void commitSynchSource(IStatusFeedback fb) {
		}
		public Object getValue() {
			AxxIterator it = (AxxIterator) super.getValue();
			return new AxxIteratorWrapper(it, new SlotPortDecorator(addSlot, addPort));
		}
	}//~ Inner class for SynchSourceTable
	
	/**
	 * Builds the T0 and T4 sync source tables, each linked both ways to a switch source attribute
	 * that takes the source type from the SyncSourceType column.
	 */
	private void initSynchronization() {
		add(new IMAttribute("T0_CURRENT_SOURCE","SYNCHRONIZATION", getDeviceMOID(), "Synchronization.T0currentSource"));
		add(new IMAttribute("T4_CURRENT_SOURCE","SYNCHRONIZATION", getDeviceMOID(), "Synchronization.T4currentSource"));
		
		SynchSourceTable synchTx = new MetroSynchSourceTable("T0_SYNCH_TABLE",
						"SYNCHRONIZATION", 
						getDeviceMOID(),
						"Sync.T0SyncSource",
        				new String[] { "Id", "SyncPort", "SyncSourceType", "Ssm", "Lockout", "HoldOffTime", "AdminQuality",
        				 			   "WaitToRestoreTime", "Priority", "OperQuality" },
        				CN_T0SYNCSOURCE);
		SwitchSource swAtt0 = new SwitchSource("T0_SWITCH_SOURCE", 
						"SYNCHRONIZATION", 
						getDeviceMOID(),
						"Sync.T0CurrentSource", 
						synchTx) {
					protected AxxEnum getType(AttributeList atts) {
							return (AxxEnum) atts.getAttribute("SyncSourceType").getValue();
					}
		};
		// The table and its switch attribute are linked before both are added to the model.
		synchTx.setSwitchSourceAttribute(swAtt0);
		add(synchTx);
		add(swAtt0);
		SynchSourceTable synchRx = new MetroSynchSourceTable("T4_SYNCH_TABLE",
				"SYNCHRONIZATION", 
				getDeviceMOID(),
				"Sync.T4SyncSource",
				new String[] { "Id", "SyncPort", "SyncSourceType", "Ssm", "Lockout", "HoldOffTime", "AdminQuality",
			 			"WaitToRestoreTime", "Priority", "OperQuality" },
				CN_T4SYNCSOURCE);
		SwitchSource swAtt4 = new SwitchSource("T4_SWITCH_SOURCE", 
				"SYNCHRONIZATION", 
				getDeviceMOID(),
				"Sync.T4CurrentSource", 
				synchRx) {
					protected AxxEnum getType(AttributeList atts) {
							return (AxxEnum) atts.getAttribute("SyncSourceType").getValue();
					}
			};
		synchRx.setSwitchSourceAttribute(swAtt4);
		add(synchRx);
		add(swAtt4);
		
		add(new IMAttribute("T0_SWITCH_COMMAND","SYNCHRONIZATION", getDeviceMOID(),"Sync.T0SwitchCommand"));
		add(new IMAttribute("T4_SWITCH_COMMAND","SYNCHRONIZATION", getDeviceMOID(),"Sync.T4SwitchCommand"));
		add(new IMAttribute("T4_MIN_QUALITY_LEVEL","SYNCHRONIZATION", getDeviceMOID(), "Sync.T4MinQuality"));
	}

	/**
	 * Builds a read-only report: two top-level labels, then one map per module group holding
	 * "header" (the column array) and a list of row maps. Tributary rows are read first because
	 * the connector rows look up their protection from them.
	 */
	public Map getNeConfiguration() {
		Map rc = new LinkedHashMap();
		Map m = new LinkedHashMap();
		
		AxxEnum masterEnabled = (AxxEnum) getValue("MASTER_ALARM_REPORTING");
		rc.put("Master Alarm Reporting", masterEnabled.getLabel());
		
		// This IMAttribute is never added to the model, so it is given the server explicitly
		// before it is read.
		IMAttribute imSystemMode = new IMAttribute("SYS_OPER", "NONE", getDeviceMOID(), "Redundancy.SystemOperMode");
		imSystemMode.setManagementServer(getManagementServer());
		AxxEnum systemMode = (AxxEnum) imSystemMode.getValue();
		rc.put("System Operational Mode", systemMode.getLabel());
		
		//Tributary modules
		m.put("header", AXXMETRO.CURRENT_CONFIG_TRIB);
		// May be null if the privileged read failed; getCurrentConnectorConfig then reads each
		// slot's mode from the server.
		List listOfTribs = getCurrentTribConfig(new int[] {1, 2, 3, 4, 7, 8, 9, 10});
		m.put("trib-module", listOfTribs);
		rc.put("Tributary Modules", m);

		//AGG modules
		m = new LinkedHashMap();
		String[] head = new String[CURRENT_CONFIG_AGG.length];
		System.arraycopy(CURRENT_CONFIG_AGG, 0, head, 0, head.length);
		m.put("header", head);
		List listOfList = getCurrentAggConfig(new int[] {5, 6});
		m.put("agg-module", listOfList);
		rc.put("Aggregate Modules", m);
		
		//Connector modules
		m = new LinkedHashMap();
		head = new String[CURRENT_CONFIG_CONN.length];
		System.arraycopy(CURRENT_CONFIG_CONN, 0, head, 0, head.length);
		m.put("header", head);
		listOfList = getCurrentConnectorConfig(new int[] {12, 13, 14, 15, 16, 17, 18, 19}, listOfTribs);
		m.put("connector-module", listOfList);
		rc.put("Connector Modules", m);
		
		//Misc modules
		m = new LinkedHashMap();
		head = new String[CURRENT_CONFIG_MISC.length];
		System.arraycopy(CURRENT_CONFIG_MISC, 0, head, 0, head.length);
		m.put("header", head);
		listOfList = getCurrentMiscConfig(new int[] {11, 20});
		m.put("misc-module", listOfList);
		rc.put("Miscellaneous Modules", m);
		
		//Fan modules
		m = new LinkedHashMap();
		head = new String[CURRENT_CONFIG_MISC.length];
		System.arraycopy(CURRENT_CONFIG_MISC, 0, head, 0, head.length);
		m.put("header", head);
		listOfList = getCurrentFanConfig(new int[] {21});
		m.put("fan-module", listOfList);
		rc.put("Fan Modules", m);
		
		return rc;
	}
	
	/**
	 * One row per slot with its number, installed module label and state; any server error aborts
	 * the whole report with OperationException.
	 */
	private List getCurrentFanConfig(int[] slots) {
		List rc = new FastArrayList();
		for(int i=0; i<slots.length; i++) {
			Map vals = new LinkedHashMap();
			vals.put(CURRENT_CONFIG_FAN[0], new Integer(slots[i]));
			MOID slot = getSlotMOID(slots[i]);
			try {
				AttributeList atts = getManagementServer().getAttributes(slot, new String[] {"InstalledModule", "InstallState", "ServiceState"});
				vals.put(CURRENT_CONFIG_FAN[1], ((AxxEnum) atts.getValue("InstalledModule")).getLabel());
				AxxEnum serviceState = (AxxEnum) atts.getValue("ServiceState");
				AxxEnum installState = (AxxEnum) atts.getValue("InstallState");
				vals.put(CURRENT_CONFIG_FAN[2], getState(installState, serviceState));
			} catch (MBeanException e) {
				throw new OperationException("Failed to get InstalledModule/State from " + slot);
			}
			rc.add(vals);
		}
		return rc;
	}
	
	/**
	 * Builds the same row shape, with the same error handling, as getCurrentFanConfig.
	 */
	private List getCurrentMiscConfig(int[] slots) {
		List rc = new FastArrayList();
		for(int i=0; i<slots.length; i++) {
			Map vals = new LinkedHashMap();
			vals.put(CURRENT_CONFIG_MISC[0], new Integer(slots[i]));
			MOID slot = getSlotMOID(slots[i]);
			try {
				AttributeList atts = getManagementServer().getAttributes(slot, new String[] {"InstalledModule", "InstallState", "ServiceState", ATT_SLOT_EXPECTED_MODE});
				vals.put(CURRENT_CONFIG_MISC[1], ((AxxEnum) atts.getValue("InstalledModule")).getLabel());
				AxxEnum serviceState = (AxxEnum) atts.getValue("ServiceState");
				AxxEnum installState = (AxxEnum) atts.getValue("InstallState");
				vals.put(CURRENT_CONFIG_MISC[2], getState(installState, serviceState));
			} catch (MBeanException e) {
				throw new OperationException("Failed to get InstalledModule/State from " + slot);
			}
			rc.add(vals);
		}
		return rc;
	}
	
	/**
	 * Connector slot rows, each with the traffic slot it serves as found by getAppertunantSlot; a
	 * failed read aborts the report.
	 */
	private List getCurrentConnectorConfig(int[] slots, List listOfTribs) {
		List rc = new FastArrayList();
		for(int i=0; i<slots.length; i++) {
			Map vals = new LinkedHashMap();
			vals.put(CURRENT_CONFIG_CONN[0], new Integer(slots[i]));
			MOID slot = getSlotMOID(slots[i]);
			try {
				vals.put(CURRENT_CONFIG_CONN[1], ((AxxEnum) getManagementServer().getAttribute(slot, "InstalledModule")).getLabel());
			} catch (MBeanException e) {
				throw new OperationException("Failed to get '" + "InstalledModule" + "' from " + slot);
			}
			vals.put(CURRENT_CONFIG_CONN[2], getAppertunantSlot(slots[i], listOfTribs));
			rc.add(vals);
		}
		return rc;
	}
	
	/**
	 * Names the tributary slot served by connector slot slotNum, which must be 12 to 19. When that
	 * slot is used for protection, the answer depends on its expected mode: modes 4 and 12 name
	 * both slots of the pair, and modes 10, 11 and 13 to 16 name the lower slot. Example:
	 * connector 13 serves slot 2, and under mode 4 it yields "Slot 1 and Slot 2".
	 */
	private String getAppertunantSlot(int slotNum, List list) {
		String rc = null;
		// Indices 0 to 11 hold -1; indices 12 to 19 map to slots 1, 2, 3, 4, 7, 8, 9 and 10.
		int[] defTribs = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 2, 3, 4, 7, 8, 9, 10};
		if (! isUsedForProtection(defTribs[slotNum], list)) {
			rc = "Slot " + defTribs[slotNum];
		} else {
			MOID slot = new MOID(CLASS_SLOT, "161:" + defTribs[slotNum], getNeMoid().getResourceId());
			try {
				AxxEnum expected = (AxxEnum) getManagementServer().getAttribute(slot, ATT_SLOT_EXPECTED_MODE);
				int n = defTribs[slotNum];
				String append = "";
				switch (expected.value()) {
				case 4:
				case 12:
					// Even connector numbers serve the left slot of a pair and odd ones the right.
					// So 12 gives "Slot 1 and Slot 2", and 13 lowers n to 1 for the same text.
					if (0 == slotNum % 2) {
						append = " and Slot " + (n+1);
					} else {
						append = " and Slot " + n;
						n--;
					}
					break;
				case 10:
				case 11:
				case 13:
				case 14:
				case 15:
				case 16:
					if ( 0 != slotNum % 2 ) {
						n--;
					}
				}
				rc = "Slot " + n + append;
			} catch (MBeanException me) {
				rc = "Exception: " + me.getTargetException().getMessage();
			}
		}
		return rc;
	}
	
	/**
	 * True when a tributary slot whose expected mode is not 1 takes part in protection. Slots 1,
	 * 3, 7 and 9 check for ProtectionOperation equal to 3, and slots 2, 4, 8 and 10 check for
	 * IsEqProtectionModule equal to 1. Other slots, mode 1 or a server error give false.
	 */
	private boolean isUsedForProtection(int slot, List list) {
		boolean rc = false;
		AxxEnum expected = null;
		// Any failure while scanning the list, such as a null list, is ignored, and the mode is
		// then read from the server instead.
		try  {
			// Use the expected mode already read for this slot, if any
			for (Iterator iter = list.iterator(); null == expected && iter.hasNext();) {
				Map entry = (Map) iter.next();
				Object test = entry.get("ExpectedModeEnum");
				if (new Integer(slot).equals(entry.get(CURRENT_CONFIG_TRIB[0])) && test instanceof AxxEnum) {
					expected = (AxxEnum) test;
				}
			}
		} catch (Throwable t) {
		}
		try {
			MOID qm = new MOID("no.dravivio.im.AXXMETRO.shelf.Slot", "161:" + slot, getNeMoid().getResourceId());
			if ( expected == null ) {
				ManagementServer ms = getManagementServer(); 
				ms.queryMBeans(qm);
				expected = (AxxEnum) ms.getAttribute(qm, ATT_SLOT_EXPECTED_MODE);
			} 
			if (1 != expected.value()) {
				if (slot == 1 || slot == 3 || slot == 7 || slot == 9) {
					AxxEnum protOp = (AxxEnum) getManagementServer().getAttribute(qm, "ProtectionOperation");
					rc = protOp.value() == 3;
				}
				if ( ! rc && (slot == 2 || slot == 4 || slot == 8 || slot == 10 )) {
					Object o = getManagementServer().getAttribute(qm, "IsEqProtectionModule");
					rc = 1 == ((Integer)o).intValue();
				}
			}
		} catch (MBeanException e) {
			log.warn("Unable to determine protection state, due to exception: ", e.getTargetException());
		}
		return rc;
	}
	
	/**
	 * Aggregate rows. The protection column shows the module's ActiveStandby label when the
	 * expected mode value is above 1 and N/A otherwise; a failed read puts the error text in that
	 * cell instead of aborting.
	 */
	private List getCurrentAggConfig(int[] slots) {
		List rc = new FastArrayList();
		for(int i=0; i<slots.length; i++) {
			Map vals = new LinkedHashMap();
			AttributeList atts = null;
			try {
				MOID slotMoid = new MOID(CLASS_SLOT, "161:" + slots[i], getResourceId());
				atts = getManagementServer().getAttributes(slotMoid,
						new String[] {"InstalledModule", "InstallState", "ServiceState", ATT_SLOT_EXPECTED_MODE});
			} catch (Exception ex) {
				throw new OperationException("Failed to get InstalledModule/State from slot " + slots[i]);
			}
			//Slot
			vals.put(CURRENT_CONFIG_AGG[0], new Integer(slots[i]));
			//Model
			vals.put(CURRENT_CONFIG_AGG[1], ((AxxEnum) atts.getValue("InstalledModule")).getLabel());
			//State
			AxxEnum installState = (AxxEnum) atts.getValue("InstallState");
			AxxEnum serviceState = (AxxEnum) atts.getValue("ServiceState");
			String stateValue = getState(installState, serviceState);
			vals.put(CURRENT_CONFIG_AGG[2], stateValue);
			//Protection
			AxxEnum expectedMode = (AxxEnum) atts.getValue(ATT_SLOT_EXPECTED_MODE);
			String val = "N/A";
			if (1 < expectedMode.value()) {
				// Aggregate module ids use the class id "1", so slot 5 gives "1:5".
				MOID mod = new MOID(CLASS_AGG_MODULE_NODE, "1:" + slots[i], getNeMoid().getResourceId());
				try {
					AxxEnum enum_value = (AxxEnum) getManagementServer().getAttribute(mod, ATT_MOD_ACTIVE_STANDBY);
					if (null != enum_value) {
						val = enum_value.getLabel();
					} else {
						val = "N/A";
					}
				} catch (MBeanException e) {
					val = "Failed: " + e.getTargetException().getMessage();
				}
			}
			vals.put(CURRENT_CONFIG_AGG[3], val);
			rc.add(vals);
		}
		return rc;
	}
	
	/**
	 * Returns information about protection capability and state for a generic modul.
	 * @param expectedModule AXXEnum Expected enum value
	 * @param moduleClass fully qualified class name of he module object
	 * @param moduleClassId MOID object index for the module
	 * @param slotNum Slot of the module to check
	 * @return "N/A", "Available", "Working" or "Protection" (the latter two followed by " (active)"
	 *         for the active module), or an error message.
	 */
	private String getProtectionInfo(AxxEnum expectedModule, String moduleClass, String moduleClassId, int slotNum) {
		// A mode value of 1 or lower gives N/A without a server call. Otherwise ProtectionOption 1
		// gives N/A, 2 gives Available, and 3 leads to a lookup in the protection group. An
		// unknown option keeps N/A, and a server error yields its message as the result.
		String val = "N/A";
		if (1 < expectedModule.value()) {
			try {
				MOID mod = new MOID(moduleClass, moduleClassId + ":" + slotNum, getNeMoid().getResourceId());
				try {
					AxxEnum protOpt = (AxxEnum) getManagementServer().getAttribute(mod, "ProtectionOption");
					switch(protOpt.value()) {
					case 1:
						val = "N/A";
						break;
					case 2:
						val = "Available";
						break;
					// Example: a module that is both the group's working and active module gives
					// "Working (active)", of which initServiceModule keeps only the first word.
					case 3:
						AttRef ref = (AttRef) getManagementServer().getAttribute(mod, "ProtectionGroup");
						MOID working = (MOID) getManagementServer().getAttribute(ref.getMoid(), "WorkingModule");
						if (working.equals(mod)) {
							val = "Working";
						} else {
							val = "Protection";
						}
						MOID active = (MOID) getManagementServer().getAttribute(ref.getMoid(), "ActiveModule");
						if (active.equals(mod)) {
							val += " (active)";
						}
						break;
					}
				} catch (MBeanException me) {
					val = me.getTargetException().getMessage();
				}
			} catch (InstanceNotFoundException infe) {
				val = "Available";
			}
		}
		return val;
	}
	
	/**
	 * Reads each tributary slot inside SubjectUtil.doSystemAction. Each row also carries the raw
	 * ExpectedMode enum under "ExpectedModeEnum" for isUsedForProtection. A failure in any slot
	 * discards all rows: it is logged, and null is returned.
	 */
	private List getCurrentTribConfig(final int[] slots) {
		List rc = null;
		PrivilegedExceptionAction p = new PrivilegedExceptionAction() {
			public Object run() {
				List rc = new FastArrayList();
				for(int i=0; i<slots.length; i++) {
					Map vals = new LinkedHashMap();
					vals.put(CURRENT_CONFIG_TRIB[0], new Integer(slots[i]));
					try {
						MOID slotMoid = new MOID(CLASS_SLOT, "161:" + slots[i], getResourceId());
						AttributeList atts = getManagementServer().getAttributes(slotMoid, 
								new String[] {"InstalledModule", "InstallState", "ServiceState", ATT_SLOT_EXPECTED_MODE});
						AxxEnum installedModule = (AxxEnum) atts.getValue("InstalledModule");
						vals.put(CURRENT_CONFIG_TRIB[1], installedModule.getLabel());
						AxxEnum installState = (AxxEnum) atts.getValue("InstallState");
						AxxEnum serviceState = (AxxEnum) atts.getValue("ServiceState");
						String stateValue = getState(installState, serviceState);
						vals.put(CURRENT_CONFIG_TRIB[2], stateValue);
						AxxEnum expectedModule = (AxxEnum) atts.getValue(ATT_SLOT_EXPECTED_MODE);
						// Determine whether "this" tributary module has protection capability,
						// and if it does, whether it is active as a working card or as a 
						// protection card 
						String val = getProtectionInfo(expectedModule, CLASS_TRIB_MODULE_NODE, CLSID_TRIB_MODULE_NODE, slots[i]);
						vals.put(CURRENT_CONFIG_TRIB[3], val);
						// An extra key outside the header, read back by isUsedForProtection.
						vals.put("ExpectedModeEnum",expectedModule);
						rc.add(vals);
					} catch (MBeanException me) {
						throw new OperationException("Failed to get current trib configuration: " + me.getTargetException().getMessage());
					}
				}
				return rc;
			}
		};
		try {
			rc = (List) SubjectUtil.doSystemAction(p);
		} catch (Throwable e) {
			log.warn("Failed to get data for current tributary module configuration.", e);
		}
		return rc;
	}
	
	/**
	 * Maps InstallState, and ServiceState when InstallState is 2, to report text. An unknown
	 * install state shows both labels joined by "/", and an unknown service state under install
	 * state 2 yields null.
	 */
	protected String getState(AxxEnum installState, AxxEnum serviceState) {
		String rc = null;
		switch(installState.value()) {
			case 1:
				rc = "Empty";
				break;
			case 2:
				switch(serviceState.value()) {
				case 1:
					rc = "OK";
					break;
				case 2:
					rc = "Out of service";
					break;
				case 3:
					rc = "Maintenance";
					break;
				case 4:
					rc = "Service N/A";
					break;
				case 5:
					rc = "Service pending";
					break;
				}
				break;
			case 3:
				rc = "Expected, not installed";
				break;
			case 4:
				rc = "Installed, not expected";
				break;
			case 5:
				rc = "Install mismatch";
				break;
			case 6:
				rc = "Not available";
				break;
			default:
				rc = installState.getLabel() + "/" + serviceState.getLabel();
				break;
			}
		return rc;
	}
	
	/**
	 * Follows AttRef attributes along a dotted path and returns the last attribute. Example:
	 * "PortInterfaceSettings.InstalledInterfaceModule" reads the PortInterfaceSettings reference
	 * on root, then InstalledInterfaceModule on the referenced object, with each step a separate
	 * server call.
	 */
	Object getByPath(MOID root, String path) throws MBeanException {
		MOID cur = root;
		if(-1 == path.indexOf('.')) {
			return getManagementServer().getAttribute(cur, path);
		}
		String part = StringUtil.substring(path, '.', 1);
		AttRef ref = (AttRef)getManagementServer().getAttribute(cur, part);
		String rest = StringUtil.substringFrom(path, '.', 1);
		
		return getByPath(ref.getMoid(), rest);
	}
	
	/**
	 * Setting TIME to a non-zero value first updates NTP_ENABLE through the base set: TIME 2 sets
	 * it to 1, and any other non-zero value sets it to 2. TIME 0 leaves NTP_ENABLE untouched, and
	 * the value itself is stored afterwards in every case.
	 */
	public void set(String id, Object value) {
		if(id.equals("TIME")) {
			AxxEnum enumValue = (AxxEnum) value;
			if ( enumValue.value() != 0 ) {
				AxxEnum enum_value = (AxxEnum) getValue("NTP_ENABLE");
				if(enumValue.value() == 2) {
					enum_value.setValue(1);
				} else {
					enum_value.setValue(2);
				}
				super.set("NTP_ENABLE", enum_value);
			}
		}
		super.set(id, value);
	}
	
}
