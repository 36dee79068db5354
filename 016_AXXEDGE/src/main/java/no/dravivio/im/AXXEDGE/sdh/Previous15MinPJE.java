/*
 * Reports the start of the previous 15-minute interval. It takes the end time computed by
 * Interval15MinUtil from StartTime and Index and moves it back one interval.
 */
package no.dravivio.im.AXXEDGE.sdh;

import java.util.Date;

import no.dravivio.im.common.Interval15MinUtil;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class Previous15MinPJE extends DefaultDynamicMBean 
{
    private static final String ATTR_STARTTIME = "StartTime";
    private static final String ATTR_INDEX = "Index";
    
    /**
     * 1000 * 60 * 15 = 900,000 ms.
     */
    private static long _15_MIN_IN_MSEC = 1000 * 60 * 15;
    
    public Previous15MinPJE(MBeanInfo info) 
    {
        super(info);
    }
    
    public Date getStartTime()
    {
        Date dt = Interval15MinUtil.getEndTime(resource, moid, ATTR_STARTTIME, ATTR_INDEX);
        Date adjusted = new Date(dt.getTime() - _15_MIN_IN_MSEC);
        return adjusted;
    }

}
