/*
 * Points the shared SNC info handler at this node's circuit table entry name.
 */
package no.dravivio.im.OMS846.xc;

import no.dravivio.mgt.MBeanContext;

public class SncInfoHandler extends no.dravivio.im.AXXEDGE.xc.SncInfoHandler {
    public SncInfoHandler(MBeanContext context) {
        super(context);
    }

    protected String getOIDClass() {
        return "oms846SdhXcCircuitEntry";
    }
}
