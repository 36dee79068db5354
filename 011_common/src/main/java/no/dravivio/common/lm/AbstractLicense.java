package no.dravivio.common.lm;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Category;

/**
 * Abstract superclass for all {@link License} implementations in this package. <br/> This class contains methods common among License classes.
 * @see License
 */
public abstract class AbstractLicense implements License, Serializable {

    /**
     * Static, so the logger category is shared by all licenses and is not part of their serialized
     * state.
     */
    static Category cat = Category.getInstance("common.lm.Licensing");
    
    private String feature;
    private Date expiration;
    /**
     * Zero means not floating; such a license must carry node-lock data, otherwise incActive
     * throws a RuntimeException.
     */
    private long maxActive = 0;
    /**
     * Kept between 0 and maxActive by incActive and decActive, and serialized along with the
     * license.
     */
    private int currentActive = 0;
    private String contactName;
    private String company;
    private String agreementId;
    private String contactEmail;
    private NodeLockData nodeLockData;

    /** {@inheritDoc} */
    public boolean isExpired() {
        // Expired unless now is strictly before the expiry instant; at exactly the expiry
        // millisecond the license counts as expired.
        boolean rc = true;
        Calendar cal = Calendar.getInstance();
        long nowMillis = cal.getTime().getTime();
        Date exp = getExpiryDate();
        long expMillis = exp.getTime();
        if (nowMillis < expMillis) {
            rc = false;
        }
        return rc;        
    }

    /** {@inheritDoc} */
    public void decActive() {
        // Never goes below zero, so extra releases are ignored.
        if (0 < getCurrentActive()) {
            currentActive--;
        }
    }

    /** {@inheritDoc} */
    public void incActive() throws LicensingException {
        // A positive maxActive marks a floating license. For example, with maxActive 10 and 10
        // active, the eleventh call throws with code 1.
        if (0 < getMaxActive()) {
            // floating license
            if (getCurrentActive() < getMaxActive()) {
                currentActive++;
            } else {
                cat.info("Max limit for license on feature '" + getFeature() + "'"
                    + " reached (" + getMaxActive() + ")");
                // Code 1 means the limit was reached; code 3 below means the license is
                // node-locked, not floating.
                throw new LicensingException("Max limit reached for feature '" + getFeature() + "'",
                        1);
            }
        } else if (isNodeLocked()) {
            // license is node-locked to 1 JVM/host
            throw new LicensingException("Not a floating license for feature '" + getFeature() + "'", 
                    3);
        } else {
            // Reached when maxActive is zero or negative and there is no node-lock data. This is
            // an unchecked error, not a LicensingException.
            String msg = "License in undefined state: "
                    + "maxActive is zero and the license is not node-locked!"; 
            cat.error(msg);
            throw new RuntimeException(msg);
        }
    }

    /** {@inheritDoc} */
    public boolean verifyNodeLock() {
        // Floating licenses always report false here.
        boolean rc = false;
        // floating licenses are not node locked
        if (isNodeLocked()) {
            if (null == nodeLockData) {
                cat.error("NodeLockData is null! - " + toString());
            }
            
            rc = nodeLockData.assertNode();
        }
        return rc;
    }

    /**
     * {@inheritDoc}
     */
    public int getCurrentActive() {
        return currentActive;
    }

    /**
     * {@inheritDoc}
     */
    public Date getExpiryDate() {
        return expiration;
    }

    /**
     * {@inheritDoc}
     */
    public String getFeature() {
        return feature;
    }

    /** {@inheritDoc} */
    public long getMaxActive() {
        return maxActive;
    }
    
    public NodeLockData getNodeLockData() {
        return this.nodeLockData;
    }
    
    protected void setNodeLockData(NodeLockData d) {
        this.nodeLockData = d;
    }

    /** {@inheritDoc} */
    public boolean isNodeLocked() {
        boolean rc = false;
        // Only maxActive exactly zero qualifies, so a floating license that also carries lock data
        // is not node-locked.
        if (0 == getMaxActive()) {
            NodeLockData nld = getNodeLockData();
            if (null != nld) {
                // the license is node locked => node-lock data is available
                // do not run verifyNodeLock();
                // the lic is still node-locked, even 
                // if it's expired.
                rc = true;
            }
        }
        return rc;
    }
    
    /** 
     * Initialization method.
     * 
     * Additional initialization, implemented in subclasses.
     * @param data the raw license bytes.
     * @throws UnsupportedEncodingException if an encoding used by the subclass is unsupported
     */
    protected abstract void init(byte[] data) throws UnsupportedEncodingException;

    /**
     * Configures the feature of this license.
     * 
     * @param feature the desired feature.
     */
    protected void setFeature(String feature) {
        // Interned, so equal feature names share one String instance; feature must not be null.
        this.feature = feature.intern();
    }

    /**
     * Configures the expiration Date of this license.
     * 
     * @param toExpire when the license would expire.
     */
    protected void setExpiryDate(Date toExpire) {
        // Stores a clone, so later changes to the caller's Date do not move the expiry.
        this.expiration = (Date) toExpire.clone();
    }

    /** 
     * Configures the maxActive property of this license.
     * @param max the maximum number of concurrent activations
     */
    protected void setMaxActive(long max) {
        maxActive = max;
    }
    
    /**
     * {@inheritDoc}
     */
    public String getSignature() {
        String rc = null;
        // Unset parts print as "null"; the shape is "Licensed to: <name>(<email>)/<company> -
        // <agreementId>".
        rc = "Licensed to: " + contactName 
            + "(" + contactEmail + ")"
            + "/" + company 
            + " - " + agreementId;
        return  rc;
    }

    /**
     * Configure the contactEmail String.
     * @see #getSignature()
     * @param email who to contact regarding this license
     */
    protected void setContactEmail(String email) {
        contactEmail = email;
    }

    /**
     * Configure the contactName String.
     * @see #getSignature()
     * @param name who to contact regarding this license
     */
    protected void setContactName(String name) {
        contactName = name;
    }

    /**
     * Configure the company String.
     * @see #getSignature()
     * @param corp who to contact regarding this license
     */
    protected void setCompany(String corp) {
        company = corp;
    }

    /**
     * Configure the agreementId String.
     * @see #getSignature()
     * @param id the agreement this license belongs to
     */
    protected void setAgreementId(String id) {
        agreementId = id;
    }

}
