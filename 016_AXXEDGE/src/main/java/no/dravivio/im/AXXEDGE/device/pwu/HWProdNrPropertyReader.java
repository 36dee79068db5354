/*
 * Reads a module's product number from the resource's slot-hardware object for slot snr, so
 * ModulePowerConsumption can use it as a result key.
 */
package no.dravivio.im.AXXEDGE.device.pwu;

import no.dravivio.common.Logger;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;

public class HWProdNrPropertyReader implements ModulePropertyReader {
    private static Logger log = Logger.getLogger();

    private static final String source_cn = "no.dravivio.im.AXXEDGE.slot.SlotHardware";
    private static final String prod_nr = "ProductNumber";
    
    public String readProperty(ManagedResource r, int snr) {
        MOID moid = new MOID(source_cn,"test:"+snr,r.getRID());

        String pnr = null;
        
        try {
            pnr = (String)r.getAttribute(moid,prod_nr);
        } catch (Exception ex) {
            log.error("Unable to read product-number for "+moid);
        }

        // A read failure or a null attribute becomes the literal "NULL", so callers always get a
        // non-null key and a result with value "NULL" can match it.
        return (pnr == null)?"NULL":pnr;
    }

}
