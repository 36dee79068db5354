/*
 * Reuses the base TP status handler, but each call to getPotentialTpLoader returns a new local
 * PotentialTpLoader that reads this equipment's layer tables.
 */
package no.dravivio.im.AXXCONNECT.xc;

import no.dravivio.mgt.MBeanContext;

public class TpStatusHandler
    extends no.dravivio.im.AXXEDGE.xc.TpStatusHandler {

  public TpStatusHandler(MBeanContext ctx) {
    super(ctx);
  }

  protected no.dravivio.im.AXXEDGE.xc.PotentialTpLoader getPotentialTpLoader() {
    return new PotentialTpLoader();
  }

}
