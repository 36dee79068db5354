/*
 * MBean for a bandwidth profile that adjusts both its metadata and its attribute reads.
 * getMBeanInfo clones the parsed info and, when the CurrentUsers count is non-zero, sets access 1
 * on the profile's settable attributes. That count is re-read at most about once a second.
 * getAttributes replaces CouplingFlag with an NA enum when ColourMode has value 1, and wraps
 * Integer Cir and Eir values in InformationRate. getAttribute goes through getAttributes, so
 * single reads get the same treatment.
 */
package no.dravivio.im.AXXEDGE.es;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.tech.es.InformationRate;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class BandwidthProfile extends DefaultDynamicMBean {
    protected static final String ATTS_NAME = "Name";
    protected static final String ATTS_CIR = "Cir";
    protected static final String ATTS_CBS = "Cbs";
    protected static final String ATTS_EIR = "Eir";
    protected static final String ATTS_EBS = "Ebs";
    protected static final String ATTS_COLOUR_MODE = "ColourMode";
    protected static final String ATTS_COUPLING_FLAG = "CouplingFlag";
    protected static final String ATTS_RED_ADDMISSION = "RedAdmission";
    protected static final String ATTS_CURRENT_USERS = "CurrentUsers";

    /**
     * Attributes whose Integer values are wrapped in InformationRate on read.
     */
    private static final String[] cvrt_atts = {ATTS_CIR, ATTS_EIR};

    protected static final String ENUM_NA = "NAEnum";

    public BandwidthProfile(MBeanInfo info) {
        super(info);
    }
    
    /**
     * Cache for CurrentUsers: the last read time in ms and the count. Starting at 0 makes the
     * first check fetch.
     */
    private long info_cu_last_read = 0;
    private int info_cu = 0;

    @Override
    public MBeanInfo getMBeanInfo() {
        // Cloning keeps the access changes out of the shared parsed info.
        MBeanInfo info = (MBeanInfo) super.getMBeanInfo().clone();
        info = changeMBeanInfo(info);
        return info;
    }

    /**
     * If the parsed info is changed based on the state/attributes of the bean -
     * the info object should be changed here. Notice that the parse is not
     * synchronized properly...
     */
    protected MBeanInfo changeMBeanInfo(MBeanInfo info) {
        int cu = info_cu;

        // e.g. after a read at 5000 ms, calls up to 6000 ms use the cached count and later calls
        // fetch again. A null result keeps the previous count but still resets the timer.
        if (info_cu_last_read + 1000 < System.currentTimeMillis()) {
            Integer new_cu = (Integer) resourceGetAttribute(moid, ATTS_CURRENT_USERS);
            info_cu = new_cu != null ? new_cu.intValue() : info_cu;
            cu = info_cu;

            info_cu_last_read = System.currentTimeMillis();
        }


        // With users present, each listed attribute gets access 1; with zero users the clone keeps
        // its parsed access.
        if (cu != 0) {
            info.getAttribute(ATTS_NAME).setAccess(1);
            info.getAttribute(ATTS_CIR).setAccess(1);
            info.getAttribute(ATTS_CBS).setAccess(1);
            info.getAttribute(ATTS_EIR).setAccess(1);
            info.getAttribute(ATTS_EBS).setAccess(1);
            info.getAttribute(ATTS_COLOUR_MODE).setAccess(1);
            info.getAttribute(ATTS_COUPLING_FLAG).setAccess(1);
            info.getAttribute(ATTS_RED_ADDMISSION).setAccess(1);
        }
        return info;
    }

    @Override
    public Object getAttribute(String attribute) 
    throws AttributeOperationException {
        // Routing single reads through getAttributes applies the CouplingFlag and rate conversions
        // here too.
        AttributeList allAtts = getAttributes(new String[] {attribute});
        return allAtts.getValue(attribute);
    }

    @Override
    public AttributeList getAttributes(String[] attributes) {
        AttributeList rc = super.getAttributes(attributes);

        // CouplingFlag depends on ColourMode. When only CouplingFlag was requested, ColourMode is
        // read separately so the rule still applies, without adding ColourMode to the result.
        if (rc.getAttribute(ATTS_COLOUR_MODE) != null
                && rc.getAttribute(ATTS_COUPLING_FLAG) != null) {

            Attribute cm = rc.getAttribute(ATTS_COLOUR_MODE);
            Attribute cf = rc.removeAttribute(ATTS_COUPLING_FLAG);
            rc.add(transformCouplingFlag(cm,cf));
        } else if (rc.getAttribute(ATTS_COLOUR_MODE) == null
                && rc.getAttribute(ATTS_COUPLING_FLAG) != null) {

            Attribute cm = new Attribute(ATTS_COLOUR_MODE, super.getAttribute(ATTS_COLOUR_MODE));
            Attribute cf = rc.removeAttribute(ATTS_COUPLING_FLAG);
            rc.add(transformCouplingFlag(cm,cf));
        }

        convertInformationRates(rc);

        return rc;
    }

    private Attribute transformCouplingFlag(Attribute cm, Attribute cf) {
        Object cmVal = cm.getValue();
        // ColourMode value 1 makes CouplingFlag read as the NA enum; any other value, or a
        // non-enum value, keeps the flag as read.
        if (cmVal != null && cmVal instanceof AxxEnum
                && ((AxxEnum) cmVal).value() == 1) {

            Attribute newCf = new Attribute(ATTS_COUPLING_FLAG,new AxxEnum(ENUM_NA,
                    getContainerId()));
            return newCf;
        } else {
            return cf;
        }
    }

    private void convertInformationRates(AttributeList rc) {
        for (int i = 0; i < cvrt_atts.length; i++) {
            Object val = rc.getValue(cvrt_atts[i]);
            // Only Integer values are wrapped, so absent or already converted values are left
            // alone.
            if (val != null && val instanceof Integer) {
                rc.set(cvrt_atts[i], new InformationRate((Integer) val));
            }
        }
    }

    public void setName(String val) {
        defaultSetObject(ATTS_NAME, val);
    }
}
