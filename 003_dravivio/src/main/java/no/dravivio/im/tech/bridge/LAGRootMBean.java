package no.dravivio.im.tech.bridge;

import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;

/**
 * The root of the link aggregation groups (LAG) of an NE (class no.dravivio.im.tech.bridge.LAGRoot
 * or an NE type's subclass, one per NE).
 */
public interface LAGRootMBean extends Mo {

    /**
     * Creates a new LAG with the next free index.
     *
     * @return the new LAG
     * @throws MBeanException e.g. when the NE has no free LAG entry left
     */
    MOID createLAG() throws MBeanException;

    /**
     * Deletes a LAG.
     */
    void deleteLAG(MOID lag) throws MBeanException;
}
