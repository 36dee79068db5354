package no.dravivio.common.lm;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * An implementation of {@link License} exhibiting no additional features.
 */
public class BasicLicense extends AbstractLicense {

    /**
     * Changing this value makes previously serialized BasicLicense instances unreadable.
     */
    static final long serialVersionUID = 2258680665432767591L;

    /**
     * Date only, with no time part; used by toString alone.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    private byte[] rawData;

    /**
     * Textual representation of this. Mainly for monitoring and debugging purposes.
     * 
     */
    @Override
    public String toString() {
        // A license without an expiry date is shown as "never".
        String exp = "never";
        Date date = getExpiryDate();
        if (null != date) {
            exp = sdf.format(date);
        }
        // Lock data is only dereferenced when isNodeLocked is true, which guarantees it is
        // non-null.
        return "feature: " + getFeature() + ", " + "exp: " + exp + ", "
                + "max: " + getMaxActive() + ", " + "cur: " + getCurrentActive()
                + ", " + "node-locked: " + (isNodeLocked() ? "yes" : "no")
                + (isNodeLocked() ? " - " + getNodeLockData().toString() : "");
    }

    /**
     * Initializes this object by keeping a copy of the raw license bytes.
     * @param licenseData the bytes describing this 'virtual object'
     * @throws UnsupportedEncodingException declared by the superclass; not thrown here.
     */
    @Override
    protected void init(byte[] licenseData) throws UnsupportedEncodingException {
        // Keeps its own copy, so later changes to the caller's array do not affect this license.
        this.rawData = new byte[licenseData.length];
        System.arraycopy(licenseData, 0, rawData, 0, licenseData.length);
    }
    
    /**
     * Factory method for creating BasicLicense instances for testing purposes.
     * @param feature the name of the test case
     * @return a test license, or <code>null</code> if the name is unknown
     */
    public static final License createTestInstance(String feature) {
        // An unknown name returns null rather than throwing.
        AbstractLicense rc = null;
        if ("getFeature".equals(feature)) {
            rc = new BasicLicense();
            rc.setFeature("getFeature");
        } else if("getNodeLocked".equals(feature)) {
            rc = new BasicLicense();
            // maxActive 0 plus lock data makes isNodeLocked true; the lock matches only where the
            // local host resolves to 127.0.0.1.
            rc.setMaxActive(0);
            NodeLockData nld = new IpAddressLock("127.0.0.1");
            rc.setNodeLockData(nld);
            Calendar cal = Calendar.getInstance();
            // Calendar months are zero-based, so 4 is the fifth month; seconds and milliseconds
            // keep the current time's values.
            cal.set(2020, 4, 1, 0, 0);
            rc.setExpiryDate(cal.getTime());
        } else if("getFloating".equals(feature)) {
            rc = new BasicLicense();
            rc.setMaxActive(10);
            Calendar cal = Calendar.getInstance();
            cal.set(2020, 4, 1, 0, 0);
            rc.setExpiryDate(cal.getTime());
        } else if ("getFloating_1".equals(feature)) {
            rc = new BasicLicense();
            // A single slot, so a second incActive without a decActive throws.
            rc.setMaxActive(1);
            Calendar cal = Calendar.getInstance();
            cal.set(2020, 4, 1, 0, 0);
            rc.setExpiryDate(cal.getTime());
        } else if ("getExpiredLic".equals(feature)) {
            rc = new BasicLicense();
            rc.setMaxActive(1);
            Calendar cal = Calendar.getInstance();
            // Set twenty years before the other fixtures' expiry, so this is the one meant to
            // report isExpired as true.
            cal.set(2000, 4, 1, 0, 0);
            rc.setExpiryDate(cal.getTime());
        }
        
        return rc;
    }
    
}
