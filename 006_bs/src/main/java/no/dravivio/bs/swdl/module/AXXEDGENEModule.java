/*
 * Registers the downloadable software targets of an AXXEDGE network element and keeps that list in
 * step with the equipment. It does this by querying managed objects through the shared BSUtil
 * management service. initDownloadModules builds the first list: fixed targets for the device,
 * system controller, main card, configuration, and optionally application and features, plus one
 * target per occupied slot and per in-service remote module. refresh later re-reads the slot
 * objects and the remote modules table, adding, replacing or removing targets. Each target pairs a
 * DownloadModule with a destination whose type number is the same one passed to the
 * DownloadModule. The class also reads the element's clock, requests restarts and parses software
 * names and versions from definition file names.
 */
package no.dravivio.bs.swdl.module;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import no.dravivio.bs.swdl.DownloadModule;
import no.dravivio.bs.swdl.ISoftwareDestination;
import no.dravivio.bs.swdl.NEModule;
import no.dravivio.bs.swdl.SWDownload;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.AxxMBTableMBean;
import no.dravivio.mgt.EquipmentCommunicationException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.TableRef;

public class AXXEDGENEModule extends NEModule {

	/**
	 * Shared by the static helpers, which run without an instance.
	 */
	private static Logger log = Logger.getLogger(AXXEDGENEModule.class);

	private static final String REMOTEMODULES_CLASS = "no.dravivio.im.AXXEDGE.RemoteModules";
	private static final String AXX10_CLASS = "no.dravivio.im.AXX10.AXX10";
	private static final String AXX11_CLASS = "no.dravivio.im.AXX10.AXX11";
	private static final String AXXEDGE_SLOT_CLASS = "no.dravivio.im.AXXEDGE.slot.Slot";
	protected static final String CLASS_DEVICE = "no.dravivio.im.AXXEDGE.device.Device";
	protected static final String CLASS_TIME = "no.dravivio.im.AXXEDGE.device.Time";
	protected static final String CLASS_SYSTIME = "no.dravivio.im.AXXEDGE.device.SystemTime";

	private static String DEVICE_TIME_ATT = "Time";
	private static String TIME_SYSTEMTIME_ATT = "SystemTime";
	private static String NE_TIME_ATT = "Time";

	/**
	 * Compared with a remote module row's InstalledModule value to choose the AXX11 class and
	 * object id prefix instead of the AXX10 default.
	 */
	private static final int AXX11_ID = 3;

	private static String NAME_ATT = "Name";
	private static String PRODNR_ATT = "ProductNumber";
	private static String PHYS_ATT = "PhysicalInventory";
	private static String INSTALLED_ATT = "InstalledModule";
	private static String INSTALLSTATE_ATT = "InstallState";
	private static String HW_ATT = "Hardware";

	/**
	 * Port number handed to every AXXEDGE device destination; initDownloadModules sets it to -1
	 * only when the NE type is exactly "AXXEDGE", and it stays 0 otherwise.
	 */
	private int portNr = 0;

	/**
	 * Type numbers used here are 0 for the device, 1 for the system controller, 2 for the main
	 * card and slots, 4 for the application, 5 for the configuration and 3 for features. portNr
	 * must be set first, because every destination built below copies it.
	 */
	public void initDownloadModules() {
		if ("AXXEDGE".equals(neType)) {
			portNr = -1;
		}
		ISoftwareDestination d = new AXXEDGEDeviceDestination(null, 0, portNr, null, 0);
		DownloadModule m = new DownloadModule(ne, "Device", 0, true);
		addDownloadModule(m, d);

		// Passing "AXXEDGE" as the unsupported type means remote modules are only listed for other
		// NE types that have the remotemodules feature enabled.
		initSoftwareModules(this, ne, portNr, neType, "AXXEDGE");
		initFirmwareModules();

		// The application target is only offered when the MGTAPP environment entry is present.
		if (config.getEnv("MGTAPP") != null) {
			d = new AXXEDGEDeviceDestination(null, 0, portNr, null, 4);
			m = new DownloadModule(ne, "Application", 4, false);
			addDownloadModule(m, d);
		}
		d = new AXXEDGEConfigDestination();
		m = new DownloadModule(ne, "Configuration", 5, false);
		addDownloadModule(m, d);
		if (showLicenses()) {
			d = new AXXEDGEDeviceDestination(null, 0, portNr, null, 3);
			m = new DownloadModule(ne, "Features", 3);
			addDownloadModule(m, d);
		}
	}

	/**
	 * Get the NE time
	 * 
	 * @return the NE time, or the epoch if it cannot be read
	 */
	public Date getNeTime() {
		// Two lookups are tried: a direct query for a single SystemTime object, then a walk from
		// the device object through its Time reference to its SystemTime reference. The time is
		// read from whichever one succeeds.
		MOID timeMoid = null;
		BSUtil bsUtil = BSUtil.getInstance();
		try {
			MOID timeMoidGhost = new MOID(CLASS_SYSTIME, null, ne.getResourceId());
			MOIDList list = bsUtil.getMgtService().queryMBeans(timeMoidGhost);
			// The direct result is used only when exactly one object matches; zero or several
			// matches fall through to the device walk.
			if (list.size() == 1) {
				timeMoid = list.getMOID(0);
			} else {
				// Try the other way
				MOID deviceMoid = new MOID(null, "device", ne.getResourceId());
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

			if (timeMoid != null) {
				return (Date) bsUtil.getMgtService().getAttribute(timeMoid, NE_TIME_ATT);
			} else {
				log.error("Unable to get the TimeProtocol MOID");
			}
		} catch (EquipmentCommunicationException ex) {
		} catch (Exception ex) {
			log.error("Unable to get the NE time", ex);
		}
		return new Date(0);
	}

	/**
	 * Re-checks each slot object. Slot numbers are the list position plus one, so the third object
	 * returned is treated as slot 3. Each slot is handled in its own try block, so one failing
	 * slot does not stop the rest.
	 */
	public void refresh() {
		BSUtil bsUtil = BSUtil.getInstance();
		MOID slotMoid = new MOID(AXXEDGE_SLOT_CLASS, null, ne.getResourceId());
		MOIDList slotList = bsUtil.getMgtService().queryMBeans(slotMoid);

		for (int i = 0; i < slotList.size(); i++) {
			try {
				// Check destination with specific slot number
				AXXEDGEDeviceDestination dest = findDestination(this, 2, i + 1);

				// Check if anything is installed
				slotMoid = slotList.getMOID(i);
				AxxEnum state = (AxxEnum) bsUtil.getAttribute(slotMoid, INSTALLSTATE_ATT);
				// InstallState 1 counts as occupied; any other value is handled as empty.
				if (state.value() == 1) {
					if (dest != null) {
						// Check if the module is the same as before
						AttRef physRef = (AttRef) bsUtil.getAttribute(slotMoid, PHYS_ATT);
						AttRef att = (AttRef) bsUtil.getAttribute(physRef.getMoid(), HW_ATT);
						String itemNr = (String) bsUtil.getAttribute(att.getMoid(), PRODNR_ATT);

						// A changed product number replaces the target. A null product number is
						// treated as the same module, so the old target is kept.
						if (itemNr != null && !itemNr.equals(dest.itemNr)) {
							if (log.isDebugEnabled()) {
								log.debug("Changing module on slot " + dest.slotNumber);
							}
							// The module is not the same... remove old dest and create a new one
							removeDownloadModule(dest);
							// Add and create new module download entry...
							addSlot(this, ne, i + 1, slotMoid, portNr);
						} else {
							if (log.isDebugEnabled()) {
								log.debug("Same module on slot " + dest.slotNumber);
							}
						}
					} else {
						if (log.isDebugEnabled()) {
							log.debug("Adding module on slot " + (i + 1));
						}
						// Create the download module entry for the slot
						addSlot(this, ne, i + 1, slotMoid, portNr);
					}
				} else {
					// Nothing installed on this slot, if there is an old destination -> remove it
					if (dest != null) {
						if (log.isDebugEnabled()) {
							log.debug("Removing old module in slot: " + dest.slotNumber);
						}
						removeDownloadModule(dest);
					}
				}
			} catch (Exception e) {
				log.error("Unable to get information for slot " + (i + 1), e);
			}
		}

		// Refresh list of remote modules
		log.debug("Refreshing AXX10 list");
		refreshAXX10s(this, ne, neType, "AXXEDGE");
	}

	/**
	 * Rebuilds the remote module targets from the remote modules table. Each in-service row is
	 * matched with an existing target by slot, port and class, and is added if no match is found.
	 * All matched or new targets are collected in newList, and afterwards every
	 * AXX10DeviceDestination that is not in that list is removed. The NE type and feature check
	 * mirror initSoftwareModules.
	 */
	public static void refreshAXX10s(NEModule neModule, MOID ne, String neType, String notSupportedType) {
		BSUtil bsUtil = BSUtil.getInstance();

		if (!notSupportedType.equals(neType) && BSUtil.getInstance().isFeatureEnabled(ne, "remotemodules")) {
			try {
				ArrayList newList = new ArrayList();
				MOID axx10Moid = new MOID(AXX10_CLASS, null, ne.getResourceId());
				bsUtil.getMgtService().queryMBeans(axx10Moid);

				// Get the remote modules table
				MOID remoteMoid = new MOID(REMOTEMODULES_CLASS, "remoteModules", ne.getResourceId());
				Object val = bsUtil.getAttribute(remoteMoid, "Modules");
				if (val instanceof TableRef) {
					TableRef tRef = (TableRef) val;
					AxxMBTableMBean table = (AxxMBTableMBean) bsUtil.getMBeanProxy(tRef.getMoid());
					MOID[] rows = table.getRows();
					for (int i = 0; i < rows.length; i++) {
						AxxEnum ss = (AxxEnum) bsUtil.getAttribute(rows[i], "ServiceState");
						// Only rows whose ServiceState value is 0 are treated as in service; other
						// rows are skipped, so their targets are removed at the end.
						if (ss.value() == 0) {
							Integer slot = (Integer) bsUtil.getAttribute(rows[i], "Slot");
							Integer port = (Integer) bsUtil.getAttribute(rows[i], "Port");
							AxxEnum insMod = (AxxEnum) bsUtil.getAttribute(rows[i], "InstalledModule");

							// Default AXX10
							String remClass = AXX10_CLASS;
							String remOid = "axx10:";
							String remType = "AXX10";
							// No other legal cases than AXX10 and AXX11...
							switch (insMod.value()) {
							case AXX11_ID:
								remClass = AXX11_CLASS;
								remOid = "axx11:";
								remType = "AXX11";
								break;
							}

							log.debug(remType + " in service at slot " + slot + " and port " + port);

							// Now check if we already have the download module in list
							AXX10DeviceDestination dd = findAXX10Destination(neModule, slot.intValue(), port.intValue(), remClass);
							if (dd == null) {
								// Did not find this one
								log.debug("Adding new " + remType);

								// The object id has the form prefix, slot, dot, port; for example
								// slot 3, port 2 on an AXX11 gives "axx11:3.2".
								MOID axxMoid = new MOID(remClass, (remOid + slot + "." + port), ne.getResourceId());

								try {
									// Hardcoded values
									String name = remType;
									String itemNr = "45016-01AA";

									MOID slotMoid = createSlotMOID(axxMoid);
									name = name + " on slot " + slot + " port " + port;
									dd = new AXX10DeviceDestination(slotMoid,
											slot.intValue(), port.intValue(),
											itemNr,
											1,
											axxMoid);
									DownloadModule m = new DownloadModule(ne, name, 1, true);
									neModule.addDownloadModule(m, dd);
								} catch (Exception e) {
									log.error("Unable to get information for " + remType + " on slot " + slot + " port " + port, e);
								}
							} else {
								if (log.isDebugEnabled()) {
									log.debug("Same " + remType + " as before");
								}
							}
							// Mark this destination as found
							newList.add(dd);
						}
					}
				}

				// Remove every destination that were not found this time
				HashMap copy = new HashMap(neModule.getDestinations());
				Iterator i = copy.values().iterator();
				while (i.hasNext()) {
					ISoftwareDestination d = (ISoftwareDestination) i.next();
					if (d instanceof AXX10DeviceDestination) {
						AXX10DeviceDestination old = (AXX10DeviceDestination) d;
						// Now just check if we've got the old dest in the new destlist,
						// If not: Remove it
						boolean remove = true;
						Iterator j = newList.iterator();
						while (j.hasNext()) {
							AXX10DeviceDestination updated = (AXX10DeviceDestination) j.next();
							// Identity comparison: only the destination objects found or created
							// in this pass survive, not merely equal ones.
							if (updated == old) {
								remove = false;
								break;
							}
						}
						if (remove) {
							if (log.isDebugEnabled()) {
								log.debug("Removing AXX10 on slot " + old.slotNumber + " port " + old.portNumber);
							}
							neModule.removeDownloadModule(d);
						}
					}
				}
			} catch (Exception ex) {
				log.error("Failed getting remote modules table", ex);
			}
		}
	}

	// Adds a download module for the module installed in the given slot and
	// returns its destination, or null if none was added
	// Called when refreshing the modulelist, and when initializing modules
	public static ISoftwareDestination addSlot(NEModule neModule, MOID ne, int slot, MOID slotMoid, int portNr) {
		try {
			BSUtil bsUtil = BSUtil.getInstance();
			// The InstalledModule value of the slot decides whether any target is created.
			AxxEnum insModule = (AxxEnum) bsUtil.getAttribute(slotMoid, INSTALLED_ATT);

			// Skip slots whose installed module value is 0
			if (insModule.value() == 0) {
				return null;
			}

			log.debug("Adding new module to slot: " + slot);
			// The display name and item number come from the Hardware object referenced by the
			// slot's PhysicalInventory object. A slot named " LineCard " at position 3 becomes
			// "Slot 3: LineCard".
			AttRef physRef = (AttRef) bsUtil.getAttribute(slotMoid, PHYS_ATT);
			AttRef att = (AttRef) bsUtil.getAttribute(physRef.getMoid(), HW_ATT);
			String name = (String) bsUtil.getAttribute(att.getMoid(), NAME_ATT);
			name = name.trim();
			String itemNr = (String) bsUtil.getAttribute(att.getMoid(), PRODNR_ATT);
			ISoftwareDestination d = new AXXEDGEDeviceDestination(slotMoid, slot,
					portNr, itemNr, 2);
			DownloadModule m = new DownloadModule(ne, "Slot " + slot + ": " + name, 2, true);
			neModule.addDownloadModule(m, d);
			return d;
		} catch (Exception e) {
			log.error("Unable create download module for slot " + slot, e);
		}

		return null;
	}

	/**
	 * Returns the first AXXEDGE device destination with the given type and slot number, or null.
	 * Only AXXEDGEDeviceDestination instances are checked, so AXX10 targets are never returned.
	 */
	public static AXXEDGEDeviceDestination findDestination(NEModule module, int type, int slot) {

		AXXEDGEDeviceDestination result = null;
		Iterator i = module.getDestinations().values().iterator();
		while (i.hasNext()) {
			ISoftwareDestination d = (ISoftwareDestination) i.next();
			if (d instanceof AXXEDGEDeviceDestination) {
				AXXEDGEDeviceDestination dd = (AXXEDGEDeviceDestination) d;
				if (dd.type == type && dd.slotNumber == slot) {
					result = dd;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Matching also on the NE class keeps an AXX10 and an AXX11 at the same slot and port apart,
	 * so a module type change leads to a new target being added and the old one removed.
	 */
	private static AXX10DeviceDestination findAXX10Destination(NEModule module, int slot, int port, String axx10class) {

		Iterator i = module.getDestinations().values().iterator();
		while (i.hasNext()) {
			ISoftwareDestination d = (ISoftwareDestination) i.next();
			if (d instanceof AXX10DeviceDestination) {
				AXX10DeviceDestination dd = (AXX10DeviceDestination) d;
				if (dd.slotNumber == slot && dd.portNumber == port && dd.getNEClass().equals(axx10class)) {
					return dd;
				}
			}
		}
		return null;
	}

	/**
	 * Adds the main card target, then one type 2 target for each slot whose InstallState is 1.
	 * addSlot may still skip a slot if its InstalledModule value is 0.
	 */
	private void initFirmwareModules() {
		ISoftwareDestination d = new AXXEDGEDeviceDestination(null, 0, portNr, null, 2);
		DownloadModule m = new DownloadModule(ne, "Main Card", 2, true);
		addDownloadModule(m, d);

		// Initialize firmware modules
		BSUtil bsUtil = BSUtil.getInstance();
		MOID slotMoid = new MOID(AXXEDGE_SLOT_CLASS, null, ne.getResourceId());
		MOIDList slotList = bsUtil.getMgtService().queryMBeans(slotMoid);

		for (int i = 0; i < slotList.size(); i++) {
			// Check if anything is installed
			slotMoid = slotList.getMOID(i);
			try {
				AxxEnum state = (AxxEnum) bsUtil.getAttribute(slotMoid, INSTALLSTATE_ATT);
				if (state.value() == 1) {
					addSlot(this, ne, i + 1, slotMoid, portNr);
				}
			} catch (Exception e) {
				log.error("Unable to get information for slot " + (i + 1), e);
			}
		}
	}

	/**
	 * Adds the system controller target, then a target for each in-service row of the remote
	 * modules table. Unlike refreshAXX10s, this does not read InstalledModule, so every row gets
	 * the AXX10 class and an "axx10:" object id. Failures for a single row are logged and the loop
	 * continues; a failure reading the table skips all rows.
	 */
	public static void initSoftwareModules(NEModule neModule, MOID ne, int portNr, String neType, String notSupportedType) {
		BSUtil mgtUtil = BSUtil.getInstance();
		ISoftwareDestination d = new AXXEDGEDeviceDestination(null, 0, portNr, null, 1);
		DownloadModule m = new DownloadModule(ne, "System Controller", 1, true);
		neModule.addDownloadModule(m, d);

		// If the NE type is supported, get information from remote modules table
		if (!notSupportedType.equals(neType) && BSUtil.getInstance().isFeatureEnabled(ne, "remotemodules")) {
			try {
				// Query the AXX10 modules
				MOID axx10Moid = new MOID(AXX10_CLASS, null, ne.getResourceId());
				mgtUtil.getMgtService().queryMBeans(axx10Moid);

				// Get the remote modules table
				MOID remoteMoid = new MOID(REMOTEMODULES_CLASS, "remoteModules", ne.getResourceId());
				Object val = mgtUtil.getAttribute(remoteMoid, "Modules");
				if (val instanceof TableRef) {
					TableRef tRef = (TableRef) val;
					AxxMBTableMBean table = (AxxMBTableMBean) mgtUtil.getMBeanProxy(tRef.getMoid());
					MOID[] rows = table.getRows();
					for (int i = 0; i < rows.length; i++) {
						AxxEnum ss = (AxxEnum) mgtUtil.getAttribute(rows[i], "ServiceState");
						if (ss.value() == 0) {
							// Find all valid moid objects and instantiate them
							Integer slot = (Integer) mgtUtil.getAttribute(rows[i], "Slot");
							Integer port = (Integer) mgtUtil.getAttribute(rows[i], "Port");
							if (log.isDebugEnabled()) {
								log.debug("AXX10 in service at slot " + slot + " and port " + port);
							}

							// Same object id form as in refreshAXX10s, for example "axx10:3.2" for
							// slot 3, port 2.
							MOID axxMoid = new MOID(AXX10_CLASS, ("axx10:" + slot + "." + port), ne.getResourceId());
							try {
								// Hardcoded values
								String name = "AXX10";
								String itemNr = "45016-01AA";

								MOID slotMoid = createSlotMOID(axxMoid);
								name = name + " on slot " + slot + " port " + port;
								d = new AXX10DeviceDestination(slotMoid,
										slot.intValue(), port.intValue(),
										itemNr,
										1,
										axxMoid);
								m = new DownloadModule(ne, name, 1, true);
								neModule.addDownloadModule(m, d);
							} catch (Exception e) {
								log.error("Unable to get information for AXX10 on slot " + slot + " port " + port, e);
							}
						}
					}
				}
			} catch (Exception ex) {
				log.error("Failed getting remote modules table", ex);
			}
		}
	}

	/**
	 * Method to take an AXX10 or an AXX11 moid and return the correct AXXEDGE Slot moid
	 */
	private static MOID createSlotMOID(MOID moid) {
		// Get the number we're interested in
		String slotNr = moid.getObjectId().toString();
		slotNr = slotNr.substring(slotNr.indexOf(":") + 1, slotNr.indexOf(":") + 2);
		MOID retval = new MOID(AXXEDGE_SLOT_CLASS, "slot:" + slotNr, moid.getResourceId());

		return retval;
	}

	public int getFeatures() {
		// The base value is 2203, which becomes 2235 when the axxedge_2_0 feature is enabled for
		// this NE.
		int f = 2203;
		if (BSUtil.getInstance().isFeatureEnabled(ne, "axxedge_2_0")) {
			f += 32;
		}
		return f;
	}

	/**
	 * Writes the restart request to the object referenced by the first device object's Restart
	 * attribute. Returns true once the attributes are set, and false if no device object exists or
	 * any step throws.
	 */
	public boolean restart(Date restartTime) {
		BSUtil bsUtil = BSUtil.getInstance();
		ManagementServer mgtService = BSUtil.getInstance().getMgtService();
		MOID deviceMoid = new MOID(null, "device", ne.getResourceId());
		MOIDList list = mgtService.queryMBeans(deviceMoid);

		if (list != null && list.size() > 0) {
			deviceMoid = list.getMOID(0);
			try {
				AttRef ref = (AttRef) bsUtil.getAttribute(deviceMoid, "Restart");
				MOID restartMoid = ref.getMoid();

				HashMap restartData = new HashMap();
				int r = 0;
                int resetType = 2;
				// An immediate restart is recognised by the same millisecond value as
				// SWDownload.immediateDate. It sends status 2 with no date, while any other time
				// sends status 3 together with RestartDate.
				if (restartTime.getTime() == SWDownload.immediateDate.getTime()) {
					// restart immediately
					r = 2;
				} else {
					// restart at specified time
					r = 3;
					restartData.put("RestartDate", restartTime);
				}
				AxxEnum fileType = new AxxEnum(resetType);
				restartData.put("FileType", fileType);
				restartData.put("RestartStatus", new AxxEnum(r));
				bsUtil.setAttributes(restartMoid, restartData);

				return true;
			} catch (Exception e) {
				log.error("Restart failed!", e);
				return false;
			}
		}
		return false;
	}

	/**
	 * Resolves the software name from the given defFileName: the part after
	 * any '|' and before the first '(', or the whole remaining name if there is no '('
	 * 
	 * @param defFileName The file name to resolve
	 * @return The resolved software name
	 */
	public static String resolveSWName(String defFileName) {
        // For example, "pre|NAME(12345678BC)-05" becomes "NAME", and "NAME" alone is returned
        // unchanged.
        int pipeIdx = defFileName.indexOf("|");

        // Strip the prefix up to the pipe if any
        if (pipeIdx != -1) {
            defFileName = defFileName.substring(pipeIdx+1);
        }

		int dot_idx = defFileName.indexOf("(");
		if (dot_idx != -1) {
			return defFileName.substring(0, dot_idx);
		} else {
			return defFileName;
		}
	}

    /**
     * Uses the same pipe stripping as resolveSWName, then derives a version from the text starting
     * at the first '('. The two letters at offsets 9 and 10 of that text give the major and minor
     * parts, and the suffix after a final '-' gives the last part. For "pre|NAME(12345678BC)-05"
     * the text is "(12345678BC)-05"; "BC" gives 2 and 2, and the suffix gives "05", so the result
     * is "2.2.05". Without a suffix the last part is "00".
     */
    public static String resolveSWVersion(String defFileName) {
        int pipeIdx = defFileName.indexOf("|");

        // Strip the prefix up to the pipe if any
        if (pipeIdx != -1) {
            defFileName = defFileName.substring(pipeIdx+1);
        }

		int dot_idx = defFileName.indexOf("(");
		if (dot_idx != -1) {
			try {
				String fileName = defFileName.substring(dot_idx);
				// The suffix only counts when the last '-' comes after the last ')' and some
				// non-blank text follows it.
				boolean containsIcs = defFileName.lastIndexOf("-") > defFileName.lastIndexOf(")")
						&& defFileName.substring(defFileName.lastIndexOf("-") + 1).trim().length() > 0;
				String majorVersionStr = fileName.substring(9, 11);
				String minorVersionStr = containsIcs ? fileName.substring(fileName.lastIndexOf("-") + 1) : "00";
				String majorVersion = "1.0";
				majorVersion = "" + (majorVersionStr.charAt(0) - 'A' + 1) + "." + (majorVersionStr.charAt(1) - 'A');
				return majorVersion + "." + minorVersionStr;
			} catch (Throwable t) {
				return defFileName;
			}
		} else {
			return defFileName;
		}
	}

}
