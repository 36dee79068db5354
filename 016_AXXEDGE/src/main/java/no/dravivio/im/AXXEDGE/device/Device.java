/*
 * Device bean covering four areas. The AutoUnstructureOnXcDelete setting is kept on the matching
 * NE bean, with a local fallback. Network release validity text and table come from device
 * attributes. A change of alarm input mode triggers an asynchronous relation refresh. For power
 * alarm reporting, when the pwrcalc feature is enabled, onCreate starts AlarmThread on the shared
 * pool; at each polling interval it checks power:1 and power:2 and emits a warning or clear only
 * when a module's reporting state changes, until onDelete stops the loop.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.thread.AxxThreadPool;
import no.dravivio.common.thread.AxxThreadPoolFactory;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.il.uma.UmaClient;
import no.dravivio.im.AlarmsMBean;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.TableRef;
import no.dravivio.mgt.notification.AlarmNotification;
import no.dravivio.mgt.notification.AlarmNotificationFactory;
import no.dravivio.mgt.notification.SequenceNumberGenerator;
import no.dravivio.mgt.notification.Severity;
import no.dravivio.mgt.query.QueryPath;

public class Device extends DefaultDynamicMBean {

	private static Logger log = Logger.getLogger();

	private static final long serialVersionUID = 2450026085835659820L;

	private static final String THREAD_POOL_NAME = "GlobalThreadPool";

	/**
	 * Value used when no NE bean is found, or when reading from or writing to it fails.
	 */
	private int auto_unstruct_val = 1;

	private static final String ATTR_RSW = "RunningSoftwareRevision";

	private static final String ATTR_NRV = "NetworkReleaseValidity";

	private static final String ATTR_NRV_TABLE = "NetworkReleaseValidation";

	
	private static final int ALARM_NONE = 1000;
	private static final int ALARM_WARN = 1001;
	/**
	 * Cleared by onDelete; AlarmThread checks it before each poll and stops rescheduling once it
	 * is false.
	 */
	private boolean alarmCheckRunning = true;
	/**
	 * Last known state of power:1, and in the field below of power:2, either ALARM_NONE or
	 * ALARM_WARN; compared on each poll so that only transitions emit alarms.
	 */
	private int current_alarm_state_p1 = ALARM_NONE;
	private int current_alarm_state_p2 = ALARM_NONE;
	private static final int ALARM_POLLING_INTERVAL = 30 * 1000;
	private int alarmPollingInterval = ALARM_POLLING_INTERVAL;
	
	/**
	 * One pool shared by all Device instances; AlarmThread runs and reschedules on it.
	 */
	private static AxxThreadPool threadPoool= AxxThreadPoolFactory.get(THREAD_POOL_NAME);
	
	private static final String POWER_CLASS_NAME = "no.dravivio.im.AXXEDGE.device.Power";
	private static final String POWER_1_OID = "power:1";
	private static final String POWER_2_OID = "power:2";



	public Device(MBeanInfo minfo) {
		super(minfo);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		String alarmPollingIntervalStr = ApplicationRunner.getCurrentProfile().getProperty("Device.AlarmThread.interval","30000");
		// On a badly formatted value the field keeps its initial 30000 ms.
		try {
			alarmPollingInterval = Integer.parseInt(alarmPollingIntervalStr);
		}catch (NumberFormatException e) {
			log.warn("Wrong format on the property Device.AlarmThread.interval. Set to default:30000");
		}
		// here we do product checking to detect if Power diagnostics are allowed
		if(resource.getFeatures(false).isEnabled("pwrcalc")) {
			try{
				AlarmThread alarmThread = new AlarmThread();
				threadPoool.invokeLater(alarmThread, alarmPollingInterval );
				// update alarm incase of restart of the MS
				updateAlarmState();
			}catch (Exception e) {
			}
		}
	
	}
	
	

	@Override
	public void onDelete() {
		// A run still queued on the pool sees the flag as false, does nothing and does not
		// reschedule.
		alarmCheckRunning = false;
		super.onDelete();
	}
	public AxxEnum getAutoUnstructureOnXcDelete() {
		AxxEnum res = null;
		// if the NE is not found, the locally held value is reported
		MOID ne = getNE();
		// Without an NE bean, the local value is reported with choice 3 removed. If reading from
		// the NE fails, the local value is returned with its full constraint.
		if (ne == null) {
			res = new AxxEnum(auto_unstruct_val, "no.dravivio.im.TMN:UNSTRUCTURE");
			((AxxEnumConstraint) res.getConstraint()).removeValue(3);
		} else {
			try {
				res = (AxxEnum) context.getManagementServer().getAttribute(ne,
				"AutoUnstructureOnXcDelete");
				((AxxEnumConstraint) res.getConstraint()).removeValue(3);
			} catch (Exception e) {
				res = new AxxEnum(auto_unstruct_val, "no.dravivio.im.TMN:UNSTRUCTURE");
			}
		}
		return res;
	}
	
	/**
	 * Looks for the NE bean whose object id is NE: plus this device's resource id on DBResource;
	 * uses the first match, or null when there is none.
	 */
	private MOID getNE(){
		MOID ne = null;
		MOIDList nelist = context.getManagementServer().queryMBeans(
				new MOID("no.dravivio.im.NE", "NE:" + moid.getResourceId(),
				new RID("DBResource")));
        if (!nelist.isEmpty()) {
        	ne = nelist.getMOID(0);
        }
		return ne;
	}
	
	/**
	 * Writes go to the NE bean; the value is kept locally only when no NE exists or the write
	 * fails, and the getter then finds it there.
	 */
	public void setAutoUnstructureOnXcDelete(AxxEnum val) {
		MOID ne = getNE();
		if (ne == null) {
			this.auto_unstruct_val = val.value();
		} else {
			try {
				context.getManagementServer().setAttribute(ne,
						new Attribute("AutoUnstructureOnXcDelete", val));
			} catch (Exception e) {
				this.auto_unstruct_val = val.value();
			}
		}
	}
	
	public boolean getUmaEnabled() {
		boolean uma = UmaClient.isClientOf(this.getId().getResourceId().getId());
		return uma;
	}

	public String getNetworkReleaseValidity() {
		Integer test = null;

		try {
			test = (Integer) resource.getAttribute(moid, ATTR_NRV, true);
		} catch (RemoteException re) {
			// test is set to null and "Not Applicable" returned
		}

		// Null, 1 or a failed read give Not Applicable. Example: validity 2 with running revision
		// R5 returns OK (R5). Any value other than 1, 2 or 3 also falls through to Not Applicable.
		if ((test != null) && (test.intValue() != 1)) {
			// The return is either OK or Current... and the String need to
			// include the RunningSW string value
			String current = (String) resource.getAttribute(moid, ATTR_RSW,
					true);

			if (test.intValue() == 2) {
				return "OK (" + current + ")";
			} else if (test.intValue() == 3) {
				return "Current configuration not at NR level (" + current + ")";
			}
		}

		return "Not Applicable";
	}

	/**
	 * Fetch the NetworkReleaseValidation attribute table
	 *
	 * @return the table
	 */
	public TableRef getNetworkReleaseValidation() {
		Integer test = null;

		try {
			test = (Integer) resource.getAttribute(moid, ATTR_NRV, true);
		} catch (RemoteException re) {
			// test is set to null and blank table is returned
		}

		// The table is returned only when validity is 3, the case reported as not at NR level;
		// otherwise the table is empty.
		if ((test == null) || (test.intValue() != 3)) {
			// return empty table
			return new TableRef();
		} else {
			// the configuration is not at NR level, return the validation table
			return (TableRef) defaultGetObject(ATTR_NRV_TABLE);
		}
	}
	
	/**
	 * Sets the alarm input mode on the device and updates the relation tree
	 * to the alarm ports of the device.
	 * @param inputMode the new alarm input mode for the device
	 * 
	 */
	public void setAlarmInputMode(AxxEnum inputMode) {
		// The attribute is written first; the tree refresh then runs on its own thread, so this
		// call returns without waiting.
		defaultSetObject("AlarmInputMode", inputMode);
		// Update relation tree
		updateTree(moid);
	}

	private void updateTree(MOID deviceMoid) {
		/* Get the queryPath to devices alarm ports */
		MOID AlarmPortMoid = new MOID("no.dravivio.im.AXXEDGE.device.AlarmPort", null, deviceMoid.getResourceId());
		QueryPath queryPath  = new QueryPath(deviceMoid,AlarmPortMoid);

		// Create a thread to update the queryPath
		RelationDBUpdater treeUpdater = new RelationDBUpdater(queryPath,context.getResource());

		Thread updateThread = new Thread( treeUpdater);
		updateThread.start();
	}

	/**
	 * Returns true, which leads to the warning, when AlarmReporting is 2 and ModuleType is not 1.
	 * An MBeanException is rethrown unchecked, and AlarmThread logs it.
	 */
	private boolean getAlarmReportingState(MOID moid){
		
		AxxEnum moduleType = null;
		AxxEnum enabled = null;
		
		try{
			enabled = (AxxEnum)context.getManagementServer().getAttribute(moid, "AlarmReporting");
			moduleType = (AxxEnum)context.getManagementServer().getAttribute(moid, "ModuleType");
		}catch (MBeanException e) {
			throw new RuntimeException(e);
		}
		if (enabled.value() == 2 && moduleType.value() != 1)
			return true;
		
		return false;
	}

	private void emmitNotification(MOID pwrMoid, int aState){
		boolean clear = false;
		if( aState ==  ALARM_NONE)
			clear = true;
		
		// The same notification goes to the local notification handler and then, through a proxy,
		// to the Alarms bean of this device's resource.
		AlarmNotification notif = createAlarm(pwrMoid, clear);
		context.getNotificationHandler().handleNotification( notif, null);
		// Forward the alarm to the Alarms bean
		MOID alarm_bean = IMLookup.queryOne( new MOID( "no.dravivio.im.Alarms", "alarms", moid.getResourceId()));
		AlarmsMBean proxy = (AlarmsMBean) IMLookup.createProxy( alarm_bean);
		proxy.handleTMNNotifications( notif);
	}
	
	/**
	 * Emits only on a change. Example: current ALARM_NONE with reporting true gives ALARM_WARN
	 * plus a warning; the next poll with true again returns ALARM_WARN and emits nothing; a later
	 * false emits a clear.
	 */
	private int detectAlarmStateChange(MOID power,int current){
		int newState = current;
		if(getAlarmReportingState(power)){
			if(current == ALARM_NONE){
				newState = ALARM_WARN;
				emmitNotification(power, newState);
			}
		}else{
			if(current == ALARM_WARN){
				newState = ALARM_NONE;
				emmitNotification(power, newState);
			}
		}
		
		return newState;
	}
	
	private void updateAlarmState() {
		
		MOID power1MOID = new MOID(POWER_CLASS_NAME, POWER_1_OID, moid.getResourceId());
		MOID power2MOID = new MOID(POWER_CLASS_NAME, POWER_2_OID, moid.getResourceId());
		
		// power:1 is checked before power:2. An exception on the first leaves both states
		// unchanged for this poll, and the second is not checked.
		current_alarm_state_p1 = detectAlarmStateChange( power1MOID, current_alarm_state_p1);
		current_alarm_state_p2 = detectAlarmStateChange( power2MOID, current_alarm_state_p2);
		
	}
	
	private AlarmNotification createAlarm(MOID pwrMoid, boolean cleared ) {
		String alarmId  = "5.1.4";
		String alarmTxt = "Alarm reporting on power module has been switched off";
		String probCause = "pwrRepSup";
		String probCQ = "Power alarm reporting suppressed";
		Severity severe = Severity.SEVERITY_WARNING;
		// Raise and clear share the alarm id, texts and cause; only the severity differs.
		if(cleared)
			severe = Severity.SEVERITY_CLEARED;
		
		MOID myNE = IMLookup.getNeMoid(  moid);
		
		// Each notification takes a fresh sequence number, and both timestamps use the local
		// clock.
		AlarmNotification notif = AlarmNotificationFactory.createNotification(pwrMoid, SequenceNumberGenerator.getInstance().getSequnceNumber() );
		notif.setMeMoid( myNE);
		notif.setAdditionalText( alarmTxt);
		notif.setAlarmId( alarmId);
		notif.setAlarmType( "tmn");
		notif.setClearable( true);
		notif.setDefinedAggregation( this.moid);
		notif.setNeTimeStamp( System.currentTimeMillis() );
		notif.setEmsTimeStamp( System.currentTimeMillis() );
		notif.setProbableCause( probCause);
		notif.setProbCauseQual( probCQ);
		notif.setSeverity( severe);
		
		return notif;
	}
	
	/**
	 * After each poll, whether it failed or not, the task reschedules itself with the same
	 * interval until alarmCheckRunning is false.
	 */
	class AlarmThread implements Runnable {

		public void run() {
			if (alarmCheckRunning) {
				try {
					updateAlarmState();
					}catch (Exception ex) {
						log.error("Exception: " + ex.getMessage(), ex);
					} 
				// schedule itself again
				threadPoool.invokeLater(this, alarmPollingInterval);
				}
		}
		
	}
	
	/**
	 * Used to update relation db, that needs to be informed about alarm input mode modification on device
	 *
	 */
	private static class RelationDBUpdater implements Runnable {
		QueryPath queryPath;
		ManagedResource managedResource;
		public RelationDBUpdater(QueryPath queryPath, ManagedResource managedResource) {
			this.queryPath = queryPath;
			this.managedResource = managedResource;
		}
		/**
		 * The query result is not used, and any exception is dropped.
		 */
		public void run() {
			try {
				managedResource.queryMBeans(queryPath);
			} catch (Exception e) {
			}
		}
	}
}
