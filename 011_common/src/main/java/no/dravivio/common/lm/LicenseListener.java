package no.dravivio.common.lm;

/**
 * Told when licences are installed or removed.
 */
public interface LicenseListener {

    /**
     * @param msg what changed
     * @return true if the listener is done and is to be removed
     */
    boolean handleMsg(LicenseMessage msg);
}
