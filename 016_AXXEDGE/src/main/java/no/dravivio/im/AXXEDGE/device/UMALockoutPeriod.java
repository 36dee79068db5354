/*
 * Passes a new UMA lockout period straight to the resource for this MBean's object id. If the
 * resource refuses it, a RemoteException is rethrown carrying the original cause.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class UMALockoutPeriod extends DefaultDynamicMBean {

    private static Integer min = new Integer(20);
    private static Integer max = new Integer(1440);
    
    private static String attrName = "UMALockoutPeriod";
        
    public UMALockoutPeriod(MBeanInfo info) {
      super(info);
    }
    
    public void setUMALockoutPeriod(Integer period) {
        MOID CLIMoid = getId(); // Magically this is always the "UMALockoutPeriod" here
        try {
            resourceSetAttribute(CLIMoid, attrName, period);
        }
        catch (RemoteException re) {
            // min and max only feed this message, giving a range of 20 to 1440 minutes; the value
            // itself is passed on unchanged.
            String msg = String.format("Unable to change UMALockoutPeriod. Is the period in the range %s to %s minutes ?", min.toString(), max.toString());
            throw new RemoteException(msg, re);
        }
    }

}
