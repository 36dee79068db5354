package no.dravivio.im;

import no.dravivio.mgt.Mo;

/**
 * Management interface of the NE object of the TMN tree.
 */
public interface GeneralNEMBean extends Mo {

    /**
     * Loads the network element and starts managing it.
     */
    void manage();

    /**
     * Stops managing the network element and removes its loaded objects.
     */
    void unmanage();
}
