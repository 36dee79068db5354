package no.dravivio.bs.swdl.module;

import java.util.Date;

import no.dravivio.bs.swdl.DownloadModule;
import no.dravivio.bs.util.BSUtil;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

/**
 * NEModule of the VINES equipment: the device (network release) and its configuration, fetched
 * over SFTP. The status translations and file name rules are those of the AXXMETRO equipment.
 */
public class VINESNEModule extends AXXMETRONEModule {

    protected static final String CLASS_VINES_DEVICE = "no.dravivio.im.vines.device.Device";
    protected static final String CLASS_VINES_TIMEPROTOCOL = "no.dravivio.im.vines.device.TimeProtocol";

    /**
     * Device first, then the configuration.
     */
    @Override
    public void initDownloadModules() {
        addDownloadModule(new DownloadModule(ne, "Device", 0, true), new VINESDeviceDestination());
        addDownloadModule(new DownloadModule(ne, "Configuration", 5, false), new VINESConfigDestination());
    }

    /**
     * The time of the TimeProtocol object (found directly, or through the Device's TimeProtocol
     * reference); the epoch when it cannot be read.
     */
    @Override
    public Date getNeTime() {
        BSUtil bsUtil = BSUtil.getInstance();
        try {
            MOID timeMoid = null;
            MOIDList list = bsUtil.getMgtService().queryMBeans(new MOID(CLASS_VINES_TIMEPROTOCOL, null, ne.getResourceId()));
            if (list.size() == 1) {
                timeMoid = list.getMOID(0);
            } else {
                MOIDList dlist = bsUtil.getMgtService().queryMBeans(new MOID(CLASS_VINES_DEVICE, null, ne.getResourceId()));
                if (dlist.size() == 1) {
                    AttRef tprot = (AttRef) bsUtil.getAttribute(dlist.getMOID(0), ATTR_TIMEPROTOCOL);
                    if (tprot != null) {
                        timeMoid = tprot.getMoid();
                    }
                }
            }
            if (timeMoid != null) {
                return (Date) bsUtil.getMgtService().getAttribute(timeMoid, ATTR_TIMESTAMP);
            }
            log.error("Unable to get the TimeProtocol MOID");
        } catch (Exception ex) {
            log.error("Unable to get the NE time", ex);
        }
        return new Date(0);
    }
}
