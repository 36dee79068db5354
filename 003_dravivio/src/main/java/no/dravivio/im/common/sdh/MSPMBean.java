package no.dravivio.im.common.sdh;

import no.dravivio.mgt.Mo;

/**
 * Management interface of an MSP (multiplex section protection) of SDH ports.
 */
public interface MSPMBean extends Mo {

    /**
     * Removes the protection from the NE.
     */
    void deleteMSP();
}
