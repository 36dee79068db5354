package no.dravivio.bs.swdl.module;

import java.util.Date;
import java.util.HashMap;

import no.dravivio.bs.swdl.DownloadModule;
import no.dravivio.bs.swdl.ISoftwareDestination;
import no.dravivio.bs.swdl.NEModule;
import no.dravivio.bs.swdl.SWDownload;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.EquipmentCommunicationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;

/**
 * Product specific implementation of the NEModule abstract class. Contains
 * knowledge about which methods are available in which Device objects, etc.
 * 
 * The class initialises the primary destinations (where to download the image)
 * 
 */
public class AXXCONNECTNEModule extends NEModule {
	private static Logger log = Logger.getLogger(AXXCONNECTNEModule.class);
	private static final String EXCLUDE_NETYPE = "AXXCONNECT";
	private static final String AXXCONNECT_SLOT_CLASS = "no.dravivio.im.AXXCONNECT.slot.Slot";
	protected static final String CLASS_DEVICE = "no.dravivio.im.AXXEDGE.device.Device";
	protected static final String CLASS_TIME = "no.dravivio.im.AXXEDGE.device.Time";
	protected static final String CLASS_SYSTIME = "no.dravivio.im.AXXEDGE.device.SystemTime";
	private static String DEVICE_TIME_ATT = "Time";
	private static String TIME_SYSTEMTIME_ATT = "SystemTime";
	private static String NE_TIME_ATT = "Time";
	private static final String DEVICE_OID = "device";
	private static String PRODNR_ATT = "ProductNumber";
	private static String PHYS_ATT = "PhysicalInventory";
	private static String INSTALLSTATE_ATT = "InstallState";
	private static String HW_ATT = "Hardware";

	/**
	 * Shared by every destination built in initDownloadModules and initFirmwareModules; it holds
	 * -1 once initDownloadModules has run.
	 */
	private int portNr = 0; // - (is set in initDownloadModules)

	public AXXCONNECTNEModule() {
		super();
	}

	/**
	 * Initialises the primary downloadable modules. (Device, software, etc...)
	 * 
	 */
	@Override
	public void initDownloadModules() {
		// Device software
		ISoftwareDestination d;
		DownloadModule m;

		// Set before any destination is created, because the destinations made here and in
		// initSoftwareModules and initFirmwareModules all take this port number.
		portNr = -1;
		d = new AXXEDGEDeviceDestination(null, 0, portNr, null, 0);
		m = new DownloadModule(ne, "Device", 0, true);
		addDownloadModule(m, d);

		// software applications, etc..
		AXXEDGENEModule.initSoftwareModules(this, ne, portNr, neType,
				EXCLUDE_NETYPE);

		// firmware modules, etc..
		initFirmwareModules();

		// The Application module (type 4) is only offered when the MGTAPP environment entry
		// exists.
		if (config.getEnv("MGTAPP") != null) {
			d = new AXXEDGEDeviceDestination(null, 0, portNr, null, 4);
			m = new DownloadModule(ne, "Application", 4, false);
			addDownloadModule(m, d);
		}

		// The AXXCONNECT configuration
		d = new AXXEDGEConfigDestination();
		m = new DownloadModule(ne, "Configuration", 5, false);
		addDownloadModule(m, d);

		if (showLicenses()) {
			// Licenses
			d = new AXXEDGEDeviceDestination(null, 0, portNr, null, 3);
			// Unlike the other modules, Features uses the three-argument DownloadModule
			// constructor.
			m = new DownloadModule(ne, "Features", 3);
			addDownloadModule(m, d);
		}
	}

	/**
	 * Get the last reported current time on the NE.
	 * 
	 * @return Returns the date on the NE.
	 */
	@Override
	public Date getNeTime() {
		// Lookup order: a direct SystemTime query, then the Device -> Time -> SystemTime
		// references. Both failing gives new Date(0).
		MOID timeMoid = null;
		BSUtil bsUtil = BSUtil.getInstance();
		try {
			// Try to find the SystemTime object directly
			MOID timeMoidGhost = new MOID(CLASS_SYSTIME, null, ne.getResourceId());
			MOIDList list = bsUtil.getMgtService().queryMBeans(timeMoidGhost);
			// The direct match is used only when exactly one object is found; zero or several
			// matches fall back to the reference chain.
			if (list.size() == 1) {
				timeMoid = list.getMOID(0);
			} else {
				// Search for SystemTime object through the Device object and Time object.
				MOID deviceMoid = new MOID(null, DEVICE_OID, ne.getResourceId());
				MOIDList dlist = bsUtil.getMgtService().queryMBeans(deviceMoid);
				if (dlist.size() == 1) {
					deviceMoid = dlist.getMOID(0);
					AttRef dtime = (AttRef) bsUtil.getAttribute(deviceMoid, DEVICE_TIME_ATT);
					if (dtime != null) {
						MOID dtimeMoid = dtime.getMoid();
						AttRef stime = (AttRef) bsUtil.getAttribute(dtimeMoid, TIME_SYSTEMTIME_ATT);
						if (stime != null) {
							timeMoid = stime.getMoid();
						}
					}
				}
			}
			// A null here means neither path found the object, so control falls through to the
			// error log and the epoch result.
			if (timeMoid != null) {
				Date neTime = (Date) bsUtil.getMgtService().getAttribute(
						timeMoid, NE_TIME_ATT);
				return neTime;
			}
			log.error("Unable to get the TimeProtocol MOID");
		} catch (EquipmentCommunicationException ex) {
			// Do nothing
		} catch (Exception ex) {
			// EquipmentCommunicationException is swallowed above without logging; only other
			// exceptions reach the log.
			log.error("Unable to get the NE time", ex);
		}
		// The epoch (0 ms) is the only sign that the time could not be read.
		return new Date(0);
	}

	/**
	 * Synchronises the slot download modules with the modules currently
	 * installed in the hardware slots (insertion, removal or replacement of a
	 * module).
	 * 
	 */
	@Override
	public void refresh() {
		BSUtil bsUtil = BSUtil.getInstance();

		// Refresh state and slots of modules
		MOID slotMoid = new MOID(AXXCONNECT_SLOT_CLASS, null, ne.getResourceId());
		MOIDList slotList = bsUtil.getMgtService().queryMBeans(slotMoid);

		// Slot numbers start at 3 and follow the order queryMBeans returns, e.g. the third slot
		// object becomes slot 5.
		int slotcnt = 3;
		for (int i = 0; i < slotList.size(); i++) {
			// Get info about slot and module
			slotMoid = slotList.getMOID(i);
			try {
				// Looks up the existing type-2 destination for this slot number; null means none
				// has been added yet.
				AXXEDGEDeviceDestination dest = AXXEDGENEModule.findDestination(
						this, 2, slotcnt);

				AxxEnum state = (AxxEnum) bsUtil.getAttribute(slotList.getMOID(i), INSTALLSTATE_ATT);
				// Install state 1 counts as a module present. Any other value drops an existing
				// destination for the slot.
				if (state.value() == 1) {
					if (dest != null) {
						// check if we already have added it
						AttRef physRef = (AttRef) bsUtil.getAttribute(slotMoid, PHYS_ATT);
						AttRef att = (AttRef) bsUtil.getAttribute(physRef.getMoid(), HW_ATT);
						String itemNr = (String) bsUtil.getAttribute(att.getMoid(), PRODNR_ATT);
						// A null product number keeps the current module. Only a different,
						// non-null number causes a replace.
						if (itemNr != null && !itemNr.equals(dest.getPartNumber())) {
							if (log.isDebugEnabled()) {
								log.debug("Changing module on slot "
										+ dest.slotNumber);
							}
							// ..if not the same, new module added.
							removeDownloadModule(dest);
							AXXEDGENEModule.addSlot(this, ne, slotcnt, slotMoid, 0);
						} else {
							if (log.isDebugEnabled()) {
								log.debug("Keeping module on slot "
										+ dest.slotNumber);
							}
						}
					} else {
						if (log.isDebugEnabled()) {
							log.debug("Adding module on slot " + slotcnt);
						}
						AXXEDGENEModule.addSlot(this, ne, slotcnt, slotMoid, 0);
					}
				} else {
					if (dest != null) {
						if (log.isDebugEnabled()) {
							log.debug("Removing old module in slot: "
									+ dest.slotNumber);
						}
						removeDownloadModule(dest);
					}
				}
			} catch (java.lang.Exception e) {
				// A failing slot is logged and skipped, and slotcnt still advances, so later slots
				// keep their numbers.
				log.error("Unable to get information for slot " + slotcnt, e);
			}
			slotcnt++;
		}
	}

	/**
	 * Initialises the firmware module for the main card.
	 * 
	 * This is used from initDownloadModules.
	 * 
	 */
	private void initFirmwareModules() {
		ISoftwareDestination d;
		DownloadModule m;

		d = new AXXEDGEDeviceDestination(null, 0, portNr, null, 2);
		m = new DownloadModule(ne, "Main Card", 2, true);
		addDownloadModule(m, d);
	}

	/**
	 * Fetch the featureset supported by this module
	 * 
	 * @return Returns the bitmap as an integer. This field contains information
	 *         about which options this NE supports, and functionality / views
	 *         should be changed/disabled if these does not exist.
	 */
	@Override
	public int getFeatures() {
		// Fixed bitmap for this NE type, not read from the equipment.
		return 2235;
	}

	@Override
	public boolean restart(Date restartTime) {
		BSUtil bsUtil = BSUtil.getInstance();
		ManagementServer mgtService = BSUtil.getInstance().getMgtService();
		// Get Device object in order to get reference to the Restart object
		MOID deviceMoid = new MOID(null, DEVICE_OID, ne.getResourceId());
		MOIDList list = mgtService.queryMBeans(deviceMoid);
		// If several Device objects match, the first is used. If none match, false is returned and
		// nothing is written.
		if (list != null && list.size() > 0) {
			deviceMoid = list.getMOID(0);
			try {
				AttRef ref = (AttRef) bsUtil.getAttribute(deviceMoid, "Restart");
				MOID restartMoid = ref.getMoid();

				HashMap restartData = new HashMap();

				int resetType = 0x02;
				int r = 0x01;
				// Compared by millisecond value: only the exact SWDownload.immediateDate instant
				// means restart now. Any other date is sent as RestartDate.
				if (restartTime.getTime() == SWDownload.immediateDate.getTime()) {
					r = 0x02;
				} else {
					r = 0x03;
					restartData.put("RestartDate", restartTime);
				}

				// Must explicitly create AXxEnum or Java will cast this int to it's own
				// Integer!
				AxxEnum fileType = new AxxEnum(resetType);
				restartData.put("FileType", fileType);
				restartData.put("RestartStatus", new AxxEnum(r));

				bsUtil.setAttributes(restartMoid, restartData);
				// true only means the attributes were written, not that the equipment has
				// restarted.
				return true;
			} catch (Exception e) {
				log.error("Restart failed!", e);
				return false;
			}
		}
		return false;
	}
}
