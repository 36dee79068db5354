/*
 * Reports the start of the previous 24-hour interval as the stored StartTime minus one day.
 */
package no.dravivio.im.AXXEDGE.sdh;

import java.util.Date;

import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class Previous24HourPJE extends DefaultDynamicMBean 
{
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in int arithmetic.
     */
    private static long _24_HOUR_IN_MSEC = 1000 * 60 * 60 * 24;
    
    public Previous24HourPJE(MBeanInfo info) 
    {
        super(info);
    }
    
    public Date getStartTime()
    {
        Date dt = (Date)super.resourceGetAttribute(moid, "StartTime");
        Date adjusted = new Date(dt.getTime() - _24_HOUR_IN_MSEC);
        return adjusted;
    }
    

}
