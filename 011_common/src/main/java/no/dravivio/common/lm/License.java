package no.dravivio.common.lm;

/**
 * An installed licence, which counts its users.
 */
public interface License extends LicenseInfo {

    /**
     * @return how many use the licence now
     */
    int getCurrentActive();

    /**
     * Counts one more user.
     *
     * @throws LicensingException if no more may use it
     */
    void incActive() throws LicensingException;

    /**
     * Counts one user less.
     */
    void decActive();

    /**
     * @return true if the licence is node-locked to this machine
     */
    boolean verifyNodeLock();
}
