package no.dravivio.im.AXXEDGE.pm;

import java.util.Date;

import no.dravivio.im.common.Interval15MinUtil;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

/**
 * 15-minute PM interval bean; apart from getEndTime, all behaviour comes from DefaultDynamicMBean.
 */
public class Interval15Min extends DefaultDynamicMBean {
    
    /** Attribute name in bean */
    private static final String ATTR_ENDTIME = "EndTime";

    /** Attribute name in bean */
    private static final String ATTR_INDEX = "Index";
    
    /**
     * Constructor for Interval15Min.
     * @param info
     */
    public Interval15Min(MBeanInfo info) {
        super(info);
    }

    /**
     *  Returns the end time of this interval.
     */
    public Date getEndTime() {
        // Delegated to Interval15MinUtil with the EndTime and Index attribute names.
        return Interval15MinUtil.getEndTime(resource, moid, 
                ATTR_ENDTIME, ATTR_INDEX);
    }
  
}
