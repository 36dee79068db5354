/*
 * Gives the Disposition attribute of a UNI layer-2 control protocol bean the layer-1 enum id when
 * the UNI reports Layer 1, keeping the numeric value. Other ports get the superclass result
 * unchanged.
 */
package no.dravivio.im.AXXEDGE.es;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

public class Layer2ControlProtocolUNI extends DefaultDynamicMBean {

    protected static final String ATTS_DISPOSITION = "Disposition";
    protected static final String ENUM_UNI_L1 = "UNI_L2_CONTROL_PROT_DISP_L1";
    
    public Layer2ControlProtocolUNI(MBeanInfo info) {
        super(info);
    }

    public Object getAttribute(String att)
        throws AttributeOperationException {
        AttributeList allAtts = getAttributes(new String[] { att });
        return allAtts.getValue(att);
    }

    public AttributeList getAttributes(String[] att) {
        AttributeList allAtts = super.getAttributes(att);
        // The UNI Layer lookup is made only when Disposition was actually requested and returned.
        if (allAtts.getAttribute(ATTS_DISPOSITION) != null && isL1Port()) {
                AxxEnum rc = (AxxEnum)allAtts.getValue(ATTS_DISPOSITION);
                rc = new AxxEnum(rc.value(),ENUM_UNI_L1, getContainerId());
                allAtts.set(ATTS_DISPOSITION, rc);
        }
        return allAtts;
    }

    /**
     * Builds the UNI MOID from index parts 1 to 2 of this MOID, then reads its Layer attribute; a
     * null or non-1 value means not layer 1.
     */
    public boolean isL1Port() {
        String sp = MOIDUtil.getIndexPart(moid, 1, 2);
        MOID uni = new MOID("no.dravivio.im.AXXEDGE.es.UNI", "test:" + sp,moid.getResourceId()); 
        Integer tst = (Integer)resourceGetAttribute(uni,"Layer");
        return tst != null && tst.intValue() == 1;
        
    }
}
