/*
 * Presents a UNI class-of-service entry and converts three attributes after the base MBean reads
 * them: the CoS type value is wrapped in a CosValueGroups, and the bandwidth and
 * colour-to-priority profile indexes become enum values that refer to profile table entries.
 * getAttribute routes through getAttributes, so single and bulk reads get the same conversion. An
 * object id ending in ".1" picks the INGRESS_BANDWIDTH_PROFILE_INSTANCES enum instead of
 * BANDWIDTH_PROFILE_INSTANCES.
 */
package no.dravivio.im.AXXEDGE.es;

import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.im.common.CosValueGroups;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class UNICosBWP extends DefaultDynamicMBean {

    private static final String ATTS_COSVG = "CosTypeValues";

    private static final String ATTS_BWP = "Bandwidth";

    private static final String ATTS_CTP = "ColourToPriorityMapping";

    public UNICosBWP(MBeanInfo model) {
        super(model);
    }

    /**
     * With showEnum false, returns a fixed "SNAEnum" value whatever att holds. Otherwise the value
     * stays "0" unless att holds a positive Integer and the name matches one of the known suffixes.
     */
    protected Attribute createEnumerator(String attName, String enumName, Attribute att, boolean showEnum) {
        if (!showEnum) {
            return new Attribute(attName, new AxxStringEnum("SNAEnum"));
        }

        AxxStringEnum rcVal = new AxxStringEnum("0", enumName, getContainerId());
        Object attVal = att.getValue();
        if (attVal instanceof Integer) {
            Integer pIdx = (Integer) attVal;
            if (pIdx.intValue() > 0) {
                if (attName.endsWith("BandwidthProfile") || attName.endsWith(ATTS_BWP)) {
                    // Example: Bandwidth holding 7 gives "axxMefConfigBandwidthProfileEntry:7",
                    // while an index of 250 or more is replaced by the fixed value set below.
                    String val = "axxMefConfigBandwidthProfileEntry:" + attVal;
                    if (pIdx.intValue() >= 250) {
                        val = "zzzz";
                    }
                    rcVal.setValue(val);
                } else if (attName.endsWith(ATTS_CTP)) {
                    // The colour-to-priority profile has no upper cut-off, so 300 gives
                    // "axxMefConfigColToPriProfileEntry:300".
                    String val = "axxMefConfigColToPriProfileEntry:" + attVal;
                    rcVal.setValue(val);
                }
            }
        }
        return new Attribute(attName, rcVal);
    }

    @Override
    public Object getAttribute(String attribute) throws AttributeOperationException {
        // Going through getAttributes means a single read gets the same CosValueGroups and enum
        // conversions as a bulk read.
        AttributeList allAtts = getAttributes(new String[] { attribute });
        return allAtts.getValue(attribute);
    }

    @Override
    public AttributeList getAttributes(String[] attributes) {
        AttributeList rc = super.getAttributes(attributes);
        // Only the last part of the object id is checked, so "3.1" selects the ingress enum and
        // "3.2" selects the plain one.
        boolean ingress = moid.getObjectId().getId().endsWith(".1");

        if (rc.getAttribute(ATTS_COSVG) != null) {
            // Removing before adding keeps one entry per name, and the stored value must be an
            // Integer or the cast throws ClassCastException.
            Attribute att = rc.removeAttribute(ATTS_COSVG);
            Integer val = (Integer) att.getValue();
            CosValueGroups newVal = new CosValueGroups(new int[] { val });
            rc.add(ATTS_COSVG, newVal);
        }

        if (rc.getAttribute(ATTS_BWP) != null) {
            Attribute att = rc.removeAttribute(ATTS_BWP);
            String enum_id = (ingress ? "INGRESS_BANDWIDTH_PROFILE_INSTANCES" : "BANDWIDTH_PROFILE_INSTANCES");
            rc.add(createEnumerator(ATTS_BWP, enum_id, att, true));
        }

        if (rc.getAttribute(ATTS_CTP) != null) {
            Attribute att = rc.removeAttribute(ATTS_CTP);
            rc.add(createEnumerator(ATTS_CTP, "CTP_PROFILE_INSTANCES", att, true));
        }

        return rc;
    }
}
