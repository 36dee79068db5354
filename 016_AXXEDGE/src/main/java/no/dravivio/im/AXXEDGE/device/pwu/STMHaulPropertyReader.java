/*
 * Classifies the module in slot snr as "SHORTHAUL" when its ModuleInterface attribute contains
 * "XS" or "xS", and as "LONGHAUL" otherwise. Read failures, including a null attribute, are logged
 * and give "LONGHAUL". The result serves as a key into ModulePowerConsumption's usage map.
 */
package no.dravivio.im.AXXEDGE.device.pwu;

import no.dravivio.common.Logger;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;

public class STMHaulPropertyReader implements ModulePropertyReader {
    private static final Logger log = Logger.getLogger();

    private static final String source_cn = "no.dravivio.im.AXXEDGE.device.ModulePowerUsage";
    private static final String module_if = "ModuleInterface";
    
    public String readProperty(ManagedResource r, int snr) {
        boolean shorthaul=false;
        MOID moid = new MOID(source_cn,"test:"+snr,r.getRID());

        String module_interface = null;

        try {
            module_interface = (String)r.getAttribute(moid,module_if);
            
            // Matching is case-sensitive on the "S", so an interface string containing only "Xs"
            // or "xs" counts as long haul.
            if (module_interface.indexOf("XS") != -1) {
                shorthaul = true;
            } else if (module_interface.indexOf("xS") != -1) {
                shorthaul = true;
            }
        } catch (Exception ex) {
            //default is full-power-support ?!
            log.error("Unexpected excetion when");  
        }

        return shorthaul?"SHORTHAUL":"LONGHAUL";
    }
}
