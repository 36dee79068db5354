package no.dravivio.im.common;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.IStatusFeedback;
import no.dravivio.im.common.struct.Structure;
import no.dravivio.im.common.struct.StructureTargetMismatchException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;

/**
 * Management interface of the structure manager of an NE: reads and applies the multiplex
 * structure of its ports.
 */
public interface StructureManagerMBean extends Mo {

    /**
     * @param entryPoint the port
     * @return its current structure
     */
    Structure getStructure(MOID entryPoint);

    /**
     * @param entryPoint the port
     * @param toApply the structure wanted
     * @param callback progress reports
     * @return the structure after the change
     */
    Structure applyStructure(MOID entryPoint, Structure toApply, IStatusFeedback callback)
        throws StructureTargetMismatchException;

    /**
     * @param root the port
     * @param toApply the structure wanted
     * @return the cross-connections (rows) that applying the structure would remove
     */
    AxxIterator getAffectedXCs(MOID root, Structure toApply);

    /**
     * @param root the port
     * @param toApply the structure wanted
     * @return the non-intrusive monitors (rows) that applying the structure would remove
     */
    AxxIterator getAffectedNIMs(MOID root, Structure toApply);

    Boolean getHasMspProtection(MOID entryPoint);

    Boolean getHasSTMRateUnprovisioned(MOID entryPoint);
}
