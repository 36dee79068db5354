package no.dravivio.common.lm;

import java.util.Date;

/**
 * The description of a licence.
 */
public interface LicenseInfo {

    /**
     * @return the feature the licence is for
     */
    String getFeature();

    /**
     * @return when the licence expires, or null for never
     */
    Date getExpiryDate();

    /**
     * @return true if the licence has expired
     */
    boolean isExpired();

    /**
     * @return how many may use the licence at once (floating licence); 0 for a node-locked one
     */
    long getMaxActive();

    /**
     * @return true if the licence is locked to one node
     */
    boolean isNodeLocked();

    /**
     * @return what the licence is locked to, or null
     */
    NodeLockData getNodeLockData();

    /**
     * @return who the licence was given to
     */
    String getSignature();
}
