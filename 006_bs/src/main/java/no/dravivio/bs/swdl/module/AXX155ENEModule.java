/*
 * Sets up download handling for an AXX155E network element and answers NE-level queries through
 * the management server. initDownloadModules registers a device software destination, a
 * configuration destination and, when licences are shown, a features destination. restart writes
 * the Restart attribute of the device's restart object, and getNeTime reads the device's system
 * time.
 */
package no.dravivio.bs.swdl.module;

import java.util.Date;
import java.util.HashMap;

import no.dravivio.bs.swdl.DownloadModule;
import no.dravivio.bs.swdl.ISoftwareDestination;
import no.dravivio.bs.swdl.NEModule;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.common.Logger;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;

/**
 * This class is the implementation of important methods not implemented in the
 * abstract nemodule.<br/>
 *
 */
public class AXX155ENEModule extends NEModule {

    /** The log. */
    private Logger log = Logger.getLogger(AXX155ENEModule.class);

    protected static final String CLASS_DEVICE = "no.dravivio.im.AXXEDGE.device.Device";

    protected static final String CLASS_TIME = "no.dravivio.im.AXXEDGE.device.Time";

    protected static final String CLASS_SYSTIME = "no.dravivio.im.AXXEDGE.device.SystemTime";

    /** The time attribute of the device. */
    private static String DEVICE_TIME_ATT = "Time";

    /** The system time attribute of the time object. */
    private static String TIME_SYSTEMTIME_ATT = "SystemTime";
    private static String NE_TIME_ATT = "Time";
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void initDownloadModules() {

        // The number passed to the destination chooses its mode, and it matches the module's
        // number: 1 for device software and 3 for features, where the licence mode applies.
        ISoftwareDestination d = new AXX155EDeviceDestination(null, 1);
        DownloadModule m = new DownloadModule(ne, "Device", 1);
        addDownloadModule(m, d);

        d = new AXXEDGEConfigDestination();
        m = new DownloadModule(ne, "Configuration", 5);
        addDownloadModule(m, d);

        // The features module, which lists and sets licence keys, is registered only when
        // showLicenses returns true.
        if(showLicenses()){
            d = new AXX155EDeviceDestination(null, 3);
            m = new DownloadModule(ne, "Features", 3);
            addDownloadModule(m, d);
        }
    }


    @Override
    public int getFeatures() {
        int f = 0;
        // Adds flag value 64 when the "axx155e3" feature is enabled for this NE; otherwise the
        // result is 0.
        if (BSUtil.getInstance().isFeatureEnabled(ne, "axx155e3")) {
            f += 64;
        }
        return f;
    }


    /**
     * Method to restart the NE;
     *
     * @return true if successful
     */
    @Override
    public boolean restart(Date restartTime) {

        BSUtil bsUtil = BSUtil.getInstance();
        ManagementServer mgtService = BSUtil.getInstance().getMgtService();
        // This uses the same device lookup as the destination's restartNe but never sets
        // SwitchBank. restartTime is ignored, so the restart is immediate.
        MOID deviceMoid = new MOID(null, "device", ne.getResourceId());
        MOIDList list = mgtService.queryMBeans(deviceMoid);

        if (list != null && list.size() > 0) {
            try {
                deviceMoid = list.getMOID(0);
                AttRef ref = (AttRef) bsUtil.getAttribute(deviceMoid, "Restart");
                MOID restartMoid = ref.getMoid();
                HashMap restartData = new HashMap();
                restartData.put("Restart", new AxxEnum(1));
                bsUtil.setAttributes(restartMoid, restartData);
                return true;
            } catch (Exception e) {
                log.error("Restart failed!", e);
            }
        }
        return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Date getNeTime() {
        MOID timeMoid = null;
        BSUtil bsUtil = BSUtil.getInstance();
        try {
            // look up the system time object directly
            MOID timeMoidGhost = new MOID(CLASS_SYSTIME, null, ne.getResourceId());
            MOIDList list = bsUtil.getMgtService().queryMBeans(timeMoidGhost);

            // The time object is used directly only when exactly one match is found. Zero or
            // several matches fall back to following references from the device.
            if (list.size() == 1) {
                timeMoid = list.getMOID(0);
            } else {
                // Fallback path: the device's Time attribute leads to the time object, and that
                // object's SystemTime attribute leads to the object whose Time attribute is read.
                MOID deviceMoid = new MOID(null, "device", ne.getResourceId());
                MOIDList dlist = bsUtil.getMgtService().queryMBeans(deviceMoid);
                if (dlist.size() == 1) {
                    deviceMoid = dlist.getMOID(0);

                    AttRef dtime = (AttRef) bsUtil.getAttribute(deviceMoid, DEVICE_TIME_ATT);
                    if (dtime != null) {
                        MOID dtimeMoid = dtime.getMoid();

                        // find moid for the system time of the device time object
                        AttRef stime = (AttRef) bsUtil.getAttribute(dtimeMoid, TIME_SYSTEMTIME_ATT);

                        if (stime != null) {
                        	timeMoid = stime.getMoid();
                        }
                    }
                }
            }

            if (timeMoid != null) {
                return (Date) bsUtil.getMgtService().getAttribute(timeMoid, NE_TIME_ATT);
            }
            else {
            	log.error("Unable to get the TimeProtocol MOID");
            	
            }

        } catch (Exception ex) {
            log.error("Unable to get the NE time",ex);
        }

        // Date(0) is returned whenever the time object cannot be found or reading it throws.
        return new Date(0);

    }

}
