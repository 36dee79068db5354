/*
 * Makes the shared TP handler use this package's PotentialTpLoader, building a new one on each
 * call.
 */
package no.dravivio.im.OMS846.xc;

import no.dravivio.mgt.MBeanContext;

public class TpHandler extends no.dravivio.im.AXXEDGE.xc.TpHandler {
    
    public TpHandler(MBeanContext context) { super(context); }
    
    protected no.dravivio.im.AXXEDGE.xc.PotentialTpLoader getPotentialTpLoader() { 
        return new PotentialTpLoader();
    }
}
