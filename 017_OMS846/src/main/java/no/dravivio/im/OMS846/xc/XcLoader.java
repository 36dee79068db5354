package no.dravivio.im.OMS846.xc;

import no.dravivio.common.Logger;

/**
 * Crossconnect loader using the OMS846 agent oid prefix.
 *
 */


public class XcLoader
    extends no.dravivio.im.AXXEDGE.xc.XcLoader
{
    static Logger log = Logger.getLogger();
    /**
     * OMS846 prefix that XCFabric passes to createLoader for layers 1 to 4.
     */
    protected static String prefix = "oms846SdhXc";
}
