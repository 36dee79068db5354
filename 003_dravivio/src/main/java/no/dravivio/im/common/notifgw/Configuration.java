package no.dravivio.im.common.notifgw;

import no.dravivio.im.IMLookup;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.OperationException;

/**
 * This class is reponsible for managing notification gateway configurations.
 * This class extends the 'DefaultDynamicMBean' in order to extend the
 * behavior executed onCreate() onDelete() 
 */
public class Configuration extends DefaultDynamicMBean
{
    public Configuration(MBeanInfo info)
    {
        super(info);
    }
    
    /**
     * Extend to pass on create to the notification gateway
     */
    public void onCreate()
    {
        // The gateway lookup may return null. Then only this MBean's own lifecycle runs.
        NotificationGwMBean gw = (NotificationGwMBean)IMLookup.getNotificationGateway();
        if ( gw != null )
        	gw.addConfig(getId());
        super.onCreate();
    }
    
    /**
     * Extend to pass on delete to the notification gateway
     */
    public void onDelete()
    {
        NotificationGwMBean gw = (NotificationGwMBean)IMLookup.getNotificationGateway();
        if ( gw != null )
        	gw.deleteConfig(getId());
        super.onDelete();
    }
    
    /**
     * Extend to pass on attribute updates to the notification gateway
     */
    public AttributeList setAttributes(AttributeList attributes)	throws MBeanException, OperationException
    {
        // The gateway receives just the changed attributes, before super stores them. Only the
        // non-null ones are applied to the command.
        NotificationGwMBean gw = (NotificationGwMBean)IMLookup.getNotificationGateway();
        if ( gw != null )
        	gw.updateConfig(getId(), attributes);
        
        return super.setAttributes(attributes);
    }
    
}
