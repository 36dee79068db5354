/*
 * Builds and refreshes the download modules of an AXX155A network element and provides its clock
 * reading and a whole-element restart. initDownloadModules adds device, software, firmware,
 * configuration and, optionally, feature modules, with software and slot handling delegated to
 * AXXEDGENEModule helpers. initFirmwareModules numbers aggregate modules from 1 and continues the
 * same count over the plug-in slots. refresh walks the slots with the same numbering, replacing,
 * adding or removing slot modules by comparing product numbers, and then refreshes the AXX10 list.
 * getNeTime and restart locate their objects by querying the management server with partial MOIDs.
 */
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
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;

/**
 * This class handles information about a AXX155A
 */
public class AXX155ANEModule extends NEModule {

    private static Logger log = Logger.getLogger();

    /* NE type passed to the shared AXXEDGE helpers when adding software modules and AXX10s */
    private static final String EXCLUDE_NETYPE = "AXX155A";

    /**
     * Slot and aggregate class names serve as query patterns, and aggregate modules always take
     * the lower slot numbers.
     */
    private static final String AXX155A_SLOT_CLASS = "no.dravivio.im.AXX155A.slot.Slot";
    private static final String AXX155A_AGG_CLASS = "no.dravivio.im.AXX155A.slot.AggregateModule";

    /**
     * Object id used to find the device MOID by query in getNeTime and restart.
     */
    private static final String DEVICE_OID = "device";

    protected static final String CLASS_DEVICE = "no.dravivio.im.AXXEDGE.device.Device";
    protected static final String CLASS_TIME = "no.dravivio.im.AXXEDGE.device.Time";
    protected static final String CLASS_SYSTIME = "no.dravivio.im.AXXEDGE.device.SystemTime";

    private static String DEVICE_TIME_ATT = "Time";
    private static String TIME_SYSTEMTIME_ATT = "SystemTime";
    private static String NE_TIME_ATT = "Time";
    private static String NAME_ATT = "Name";
    private static String PRODNR_ATT = "ProductNumber";
    private static String PHYS_ATT = "PhysicalInventory";
    private static String INSTALLSTATE_ATT = "InstallState";
    private static String NATIVE_ATT = "NativeModule";
    private static String HW_ATT = "Hardware";

    /**
     * Set to -1 by initDownloadModules and used as the port for element-level destinations.
     */
    private int portNr = 0;

    /**
     * @see no.dravivio.bs.swdl.NEModule#initDownloadModules()
     */
    @Override
    public void initDownloadModules() {
        // Must be set before initFirmwareModules runs, because the main card destination also
        // reads portNr.
        portNr = -1;
        ISoftwareDestination d = new AXXEDGEDeviceDestination(null, 0, portNr, null, 0);
        DownloadModule m = new DownloadModule(ne, "Device", 0, true);
        addDownloadModule(m, d);

        // Software modules come from the shared AXXEDGE helper, which receives this NE type.
        AXXEDGENEModule.initSoftwareModules(this, ne, portNr, neType, EXCLUDE_NETYPE);

        initFirmwareModules();

        d = new AXXEDGEConfigDestination();
        m = new DownloadModule(ne, "Configuration", 5, false);
        addDownloadModule(m, d);

        // The Features module, type 3, is added only when showLicenses returns true.
        if (showLicenses()) {
            d = new AXXEDGEDeviceDestination(null, 0, portNr, null, 3);
            m = new DownloadModule(ne, "Features", 3);
            addDownloadModule(m, d);
        }
    }

    /**
     * Get the time of the NE
     */
    @Override
    public Date getNeTime() {
        // Tries a direct SystemTime query first and falls back to the device, Time and SystemTime
        // reference chain.
        MOID timeMoid = null;
        BSUtil bsUtil = BSUtil.getInstance();
        try {
            MOID timeMoidGhost = new MOID(CLASS_SYSTIME, null, ne.getResourceId());
            MOIDList list = bsUtil.getMgtService().queryMBeans(timeMoidGhost);
            // Requires exactly one match; zero or several matches use the fallback chain.
            if (list.size() == 1) {
                timeMoid = list.getMOID(0);
            } else {
                MOID deviceMoid = new MOID(null, DEVICE_OID, ne.getResourceId());
                MOIDList dlist = bsUtil.getMgtService().queryMBeans(deviceMoid);
                if (dlist.size() == 1) {
                    deviceMoid = dlist.getMOID(0);
                    AttRef dtime = (AttRef)bsUtil.getAttribute(deviceMoid, DEVICE_TIME_ATT);
                    if (dtime != null) {
                        MOID dtimeMoid = dtime.getMoid();
                        AttRef stime = (AttRef)bsUtil.getAttribute(dtimeMoid, TIME_SYSTEMTIME_ATT);
                        if (stime != null) {
                            timeMoid = stime.getMoid();
                        }
                    }
                }
            }
            if (timeMoid != null) {
                // The clock is read from the Time attribute of the resolved SystemTime object.
                return (Date)bsUtil.getMgtService().getAttribute(timeMoid, NE_TIME_ATT);
            } else {
                log.error("Unable to get the TimeProtocol MOID");
            }
        } catch (Exception ex) {
            log.error("Unable to get the NE time", ex);
        }
        // Both a failed lookup and an exception return the epoch instead of null.
        return new Date(0);
    }

    /**
     * @see no.dravivio.bs.swdl.NEModule#refresh
     */
    @Override
    public void refresh() {

        BSUtil bsUtil = BSUtil.getInstance();

        MOID slotMoid = new MOID(AXX155A_SLOT_CLASS, null, ne.getResourceId());
        MOIDList slotList = bsUtil.getMgtService().queryMBeans(slotMoid);
        // Plug-in slots are numbered after the aggregate modules, as in initFirmwareModules. The
        // two agree only when the query returns slots in the same order both times.
        MOID aggMoid = new MOID(AXX155A_AGG_CLASS, null, ne.getResourceId());
        MOIDList aggList = bsUtil.getMgtService().queryMBeans(aggMoid);
        // With two aggregate modules, the first plug-in slot is numbered 3, matching
        // initFirmwareModules.
        int slotcnt = 1 + aggList.size();
        for (int i = 0; i < slotList.size(); i++) {
            slotMoid = slotList.getMOID(i);
            try {
                // The existing destination is looked up with type 2 and this slot number; null
                // means none exists yet.
                AXXEDGEDeviceDestination dest = AXXEDGENEModule.findDestination(this, 2, slotcnt);
                AxxEnum state = (AxxEnum)bsUtil.getAttribute(slotList.getMOID(i), INSTALLSTATE_ATT);
                if (state.value() == 1) {
                    // Module installed in slot
                    if (dest != null) {
                        AttRef physRef = (AttRef)bsUtil.getAttribute(slotMoid, PHYS_ATT);
                        AttRef att = (AttRef)bsUtil.getAttribute(physRef.getMoid(), HW_ATT);
                        String itemNr = (String)bsUtil.getAttribute(att.getMoid(), PRODNR_ATT);
                        // A different product number replaces the module, while a null product
                        // number keeps the existing one.
                        if (itemNr != null && !itemNr.equals(dest.getPartNumber())) {
                            if (log.isDebugEnabled()) {
                                log.debug("Changing module on slot " + dest.slotNumber);
                            }
                            removeDownloadModule(dest);
                            AXXEDGENEModule.addSlot(this, ne, slotcnt, slotMoid, 0);
                        } else {
                            if (log.isDebugEnabled()) {
                                log.debug("Keeping module on slot " + dest.slotNumber);
                            }
                        }
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Adding module on slot " + slotcnt);
                        }
                        AXXEDGENEModule.addSlot(this, ne, slotcnt, slotMoid, 0);
                    }
                } else {
                    // Module not installed any longer
                    if (dest != null) {
                        if (log.isDebugEnabled()) {
                            log.debug("Removing old module in slot: " + dest.slotNumber);
                        }
                        removeDownloadModule(dest);
                    }
                }
            } catch (Exception e) {
                // Failures are logged per slot, and slotcnt still advances so later slots keep
                // their numbers.
                log.error("Unable to get information for slot " + slotcnt, e);
            }
            slotcnt++;
        }

        log.debug("Refreshing AXX10 list");
        // AXX10 entries are refreshed after the slots.
        AXXEDGENEModule.refreshAXX10s(this, ne, neType, EXCLUDE_NETYPE);
    }

    /**
     * Init an firmware module for each native module installed in the network element.
     */
    private void initFirmwareModules() {

        /** Add main card fw module */
        ISoftwareDestination d = new AXXEDGEDeviceDestination(null, 0, portNr, null, 2);
        // The Main Card module uses type 2, slot 0 and port -1.
        DownloadModule m = new DownloadModule(ne, "Main Card", 2, true);
        addDownloadModule(m, d);

        BSUtil bsUtil = BSUtil.getInstance();

        /** Add native modules */
        MOID slotMoid = new MOID(AXX155A_AGG_CLASS, null, ne.getResourceId());
        MOIDList slotList = bsUtil.getMgtService().queryMBeans(slotMoid);
        // Aggregate numbering starts at 1 and advances for every listed module, even one with no
        // native module or a failed read.
        int slotcnt = 1;
        for (int i = 0; i < slotList.size(); i++) {
            slotMoid = slotList.getMOID(i);
            try {
                AxxEnum insModule = (AxxEnum)bsUtil.getAttribute(slotList.getMOID(i), NATIVE_ATT);
                // Only aggregate modules whose NativeModule value is nonzero get a firmware
                // module.
                if (insModule.value() != 0) {
                    AttRef physRef = (AttRef)bsUtil.getAttribute(slotMoid, PHYS_ATT);
                    AttRef att = (AttRef)bsUtil.getAttribute(physRef.getMoid(), HW_ATT);
                    String name = (String)bsUtil.getAttribute(att.getMoid(), NAME_ATT);
                    name = name.trim();
                    String itemNr = (String)bsUtil.getAttribute(att.getMoid(), PRODNR_ATT);

                    // The destination uses port 0 and the hardware product number as its item
                    // number.
                    d = new AXXEDGEDeviceDestination(slotMoid, slotcnt, 0, itemNr, 2);
                    m = new DownloadModule(ne, "Native Interfaces : " + name, 2, true);
                    addDownloadModule(m, d);
                }
            } catch (Exception e) {
                log.error("Unable to get information for slot " + slotcnt, e);
            }
            slotcnt++;
        }

        slotMoid = new MOID(AXX155A_SLOT_CLASS, null, ne.getResourceId());
        // Slot numbering continues from the aggregate count, and only slots with InstallState 1
        // are added.
        slotList = bsUtil.getMgtService().queryMBeans(slotMoid);
        for (int i = 0; i < slotList.size(); i++) {
            slotMoid = slotList.getMOID(i);
            try {
                AxxEnum state = (AxxEnum)bsUtil.getAttribute(slotList.getMOID(i), INSTALLSTATE_ATT);
                if (state.value() == 1) {
                    AXXEDGENEModule.addSlot(this, ne, slotcnt, slotMoid, 0);
                }
            } catch (Exception e) {
                log.error("Unable to get information for slot " + slotcnt, e);
            }
            slotcnt++;
        }
    }

    /**
     * @see no.dravivio.bs.swdl.NEModule#getFeatures
     */
    @Override
    public int getFeatures() {
        // Returns 2203, or 2235 when the "axx155a_2_0" feature is enabled.
        return 2203 + (BSUtil.getInstance().isFeatureEnabled(ne, "axx155a_2_0") ? 32 : 0);
    }

    /**
     * Restart the whole network element
     */
    @Override
    public boolean restart(Date restartTime) {
        BSUtil bsUtil = BSUtil.getInstance();
        ManagementServer mgtService = BSUtil.getInstance().getMgtService();
        MOID deviceMoid = new MOID(null, DEVICE_OID, ne.getResourceId());
        // Uses the first matching device object, and returns false when the query finds none.
        MOIDList list = mgtService.queryMBeans(deviceMoid);
        if (list != null && list.size() > 0) {
            deviceMoid = list.getMOID(0);
            try {
                AttRef ref = (AttRef)bsUtil.getAttribute(deviceMoid, "Restart");
                MOID restartMoid = ref.getMoid();
                HashMap restartData = new HashMap();
                // resetType 2 is sent as the FileType of the restart request.
                int resetType = 2;
                int r = 1;
                // A null restartTime throws here, and the catch logs it and returns false.
                if (restartTime.getTime() == SWDownload.immediateDate.getTime()) {
                    r = 2;
                } else {
                    r = 3;
                    restartData.put("RestartDate", restartTime);
                }
                AxxEnum fileType = new AxxEnum(resetType);
                restartData.put("FileType", fileType);
                restartData.put("RestartStatus", new AxxEnum(r));
                bsUtil.setAttributes(restartMoid, restartData);
                // True only means the attribute write returned without an exception.
                return true;
            } catch (Exception e) {
                log.error("Restart failed!", e);
            }
        }
        return false;
    }

}
