package no.dravivio.common.lm;

import java.io.Serializable;
import java.util.Date;

/**
 * A serializable copy of a {@link LicenseInfo}, taken when made.
 */
public class LicenseInfoHolder implements LicenseInfo, Serializable {

    private static final long serialVersionUID = 1766338434802287466L;

    private final String feature;
    private final Date expiryDate;
    private final boolean expired;
    private final long maxActive;
    private final boolean nodeLocked;
    private final NodeLockData nodeLockData;
    private final String signature;
    private final String text;

    /**
     * @param src the licence described
     */
    public LicenseInfoHolder(LicenseInfo src) {
        feature = src.getFeature();
        expiryDate = null == src.getExpiryDate() ? null : (Date) src.getExpiryDate().clone();
        expired = src.isExpired();
        maxActive = src.getMaxActive();
        nodeLocked = src.isNodeLocked();
        nodeLockData = src.getNodeLockData();
        signature = src.getSignature();
        text = src.toString();
    }

    public String getFeature() {
        return feature;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public boolean isExpired() {
        return expired;
    }

    public long getMaxActive() {
        return maxActive;
    }

    public boolean isNodeLocked() {
        return nodeLocked;
    }

    public NodeLockData getNodeLockData() {
        return nodeLockData;
    }

    public String getSignature() {
        return signature;
    }

    public String toString() {
        return text;
    }
}
