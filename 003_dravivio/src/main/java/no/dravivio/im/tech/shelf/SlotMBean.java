package no.dravivio.im.tech.shelf;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Mo;

/**
 * What every NE type's slot offers the common code.
 */
public interface SlotMBean extends Mo {

    /**
     * @return the module (mode) the slot is configured to hold
     */
    AxxEnum getExpectedMode();
}
