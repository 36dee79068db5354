/*
 * Holds a logger and the name prefix that XCFabric passes to the inherited loader factory.
 */
package no.dravivio.im.AXXCONNECT.xc;

import no.dravivio.common.Logger;

public class XcLoader extends 
    no.dravivio.im.AXXEDGE.xc.XcLoader {

    static Logger log =  
        Logger.getLogger();
    protected static String prefix = "axxConnectSdhXc";

}
