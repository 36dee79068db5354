package no.dravivio.im.common.sdh;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;

/**
 * Management interface of an SDH port that can hold an MSP (multiplex section protection).
 */
public interface MSPHolderMBean extends Mo {

    /**
     * @return the port's MSP, made when it has none yet; null when it could not be made
     */
    MOID fetchMsp();

    void createMsp();

    void deleteMsp();
}
