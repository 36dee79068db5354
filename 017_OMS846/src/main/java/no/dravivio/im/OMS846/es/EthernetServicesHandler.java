/*
 * Ethernet services handler for this NE that reports no link aggregation, because checkLAG always
 * returns false.
 */
package no.dravivio.im.OMS846.es;

import no.dravivio.mgt.MBeanInfo;

public class EthernetServicesHandler
extends no.dravivio.im.AXXEDGE.es.EthernetServicesHandler {

    public EthernetServicesHandler(MBeanInfo info) {
        super(info);
    }


    /**
     * No LAG on this NE.
     */
    protected boolean checkLAG() {
        return false;
    }


}
