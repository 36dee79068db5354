/*
 * Makes the shared TP status handler use this package's PotentialTpLoader, a new one per call.
 */
package no.dravivio.im.OMS846.xc;

import no.dravivio.mgt.MBeanContext;

public class TpStatusHandler extends no.dravivio.im.AXXEDGE.xc.TpStatusHandler {
    public TpStatusHandler(MBeanContext ctx) {
        super(ctx);
    }
    
    protected no.dravivio.im.AXXEDGE.xc.PotentialTpLoader getPotentialTpLoader() { return new PotentialTpLoader(); }
}
