/*
 * Reuses the base SNC info handler, pointing it at this equipment's SDH cross-connect circuit
 * table entry.
 */
package no.dravivio.im.AXXCONNECT.xc;

import no.dravivio.mgt.MBeanContext;

public class SncInfoHandler
    extends no.dravivio.im.AXXEDGE.xc.SncInfoHandler {

  public SncInfoHandler(MBeanContext context) {
    super(context);
  }
  
  protected String getOIDClass() {
    return "axxConnectSdhXcCircuitEntry";
  }

}
