package no.dravivio.im.tech.sdh;

import no.dravivio.mgt.Mo;

/**
 * An SDH container that can hold a non-intrusive monitor (NIM).
 */
public interface NIMContainersMBean extends Mo {

    /**
     * @return true if the container has a NIM object
     */
    Boolean hasNIM();

    /**
     * @return true if the structuring of the container allows a NIM
     */
    Boolean canHaveNIM();

    /**
     * Creates the NIM of the container.
     */
    void createNim();

    /**
     * Deletes the NIM of the container.
     */
    void deleteNim();
}
