/*
 * Relabels the Disposition attribute of an EVC layer-2 control protocol bean. After the superclass
 * reads the attributes, the numeric Disposition value is kept but wrapped in a new AxxEnum whose
 * enum id depends on that value and, for some values, on whether the port is layer 1. isL1Port
 * works this out by reading the Layer attribute of a UNI object built from this bean's MOID
 * indexes.
 */
package no.dravivio.im.AXXEDGE.es;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

public class Layer2ControlProtocolEVC extends DefaultDynamicMBean {

    protected static final String ATTS_DISPOSITION = "Disposition";

    protected static final String ENUM_FCP_DISP    = "EVC_L2_CONTROL_PROT_DISP";
    protected static final String ENUM_FCP_DISP_L1 = "EVC_L2_CONTROL_PROT_DISP_L1";
    protected static final String ENUM_FCP_DISP_L2 = "EVC_L2_CONTROL_PROT_DISP_L2";

    protected static final String ENUM_UNI_DISCARD = "EVC_L2_CONTROL_PROT_DISP_DISCARD";
    protected static final String ENUM_UNI_PEER    = "EVC_L2_CONTROL_PROT_DISP_PEER";
    protected static final String ENUM_UNI_FWD     = "EVC_L2_CONTROL_PROT_DISP_FWD";

    /**
     * Disposition values that get UNI-specific enum ids; every other value falls to the
     * layer-based default ids.
     */
    protected static final int EV_FCP_DISP__UNI_DISCARD  = 11;
    protected static final int EV_FCP_DISP__UNI_PEER_FWD = 12;
    
    public Layer2ControlProtocolEVC(MBeanInfo info) {
        super(info);
    }

    /**
     * Goes through getAttributes so that a single read gets the same Disposition relabelling as a
     * bulk read.
     */
    public Object getAttribute(String att)
        throws AttributeOperationException {
        AttributeList allAtts = getAttributes(new String[] { att });
        return allAtts.getValue(att);
    }

    public AttributeList getAttributes(String[] att) {
        AttributeList allAtts = super.getAttributes(att);

        if (allAtts.getAttribute(ATTS_DISPOSITION) != null) {
            // Assumes the superclass stored an AxxEnum here; any other type throws
            // ClassCastException.
            AxxEnum rc = (AxxEnum) allAtts.getValue(ATTS_DISPOSITION);
            switch (rc.value()) {
                case EV_FCP_DISP__UNI_DISCARD:
                    rc = new AxxEnum(rc.value(), ENUM_UNI_DISCARD, getContainerId());
                    break;
                case EV_FCP_DISP__UNI_PEER_FWD:
                    // Example: value 12 on a port whose UNI reports Layer 1 gets ENUM_UNI_FWD,
                    // otherwise ENUM_UNI_PEER.
                    String eid = (isL1Port() ? ENUM_UNI_FWD : ENUM_UNI_PEER);
                    rc = new AxxEnum(rc.value(), eid, getContainerId());
                    break;
                default:
                    String eidl = (isL1Port() ? ENUM_FCP_DISP_L1 : ENUM_FCP_DISP_L2);
                    rc = new AxxEnum(rc.value(), eidl, getContainerId());
                    break;
            }
            // Replaces the superclass entry so callers only ever see the relabelled enum.
            allAtts.set(ATTS_DISPOSITION, rc);
        }
        return allAtts;
    }

    /**
     * True only when the UNI's Layer attribute is present and equals 1; a missing value counts as
     * not layer 1.
     */
    public boolean isL1Port() {
        String sp = MOIDUtil.getIndexPart(moid, 1, 2);
        MOID uni = new MOID("no.dravivio.im.AXXEDGE.es.UNI", "test:" + sp,moid.getResourceId()); 
        Integer tst = (Integer)resourceGetAttribute(uni,"Layer");
        return tst != null && tst.intValue() == 1;        
    }
}
