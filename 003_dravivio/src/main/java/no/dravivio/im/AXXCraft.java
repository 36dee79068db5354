/*
 * Keeps at most one piece of equipment connected for a craft session. connect resolves the host to
 * an IP-address resource id and deletes any equipment already installed. It then loads the new
 * equipment through NeDiscovery, unless some bean already uses that resource id, and announces it
 * with a management notification. After a successful load it stores the credentials and starts a
 * background thread that rediscovers the equipment type and calls connect again when the type
 * differs from the last one seen. Notifications filtered on the connected resource id can also
 * start that check, and check_ne_lock guards is_checking_ne so only one check thread runs at a
 * time.
 */
package no.dravivio.im;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.DefaultMo;
import no.dravivio.mgt.EquipmentDiscovery;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.notification.NeMgtNotification;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.NotificationHandler;
import no.dravivio.mgt.notification.SequenceNumberGenerator;
import no.dravivio.mgt.notification.filter.RIDFilter;
import no.dravivio.mgt.security.AxxLoginException;

import org.apache.log4j.Category;

public class AXXCraft extends DefaultMo implements AXXCraftMBean,Serializable
{
    private static final long serialVersionUID = 1L;
    private static Category cat = Category.getInstance("im.Craft");
    
    /**
     * Resource id string of the connected equipment, or null when none is installed; connect
     * removes this equipment before loading a new one.
     */
    protected String installedEq = null;
    
    /**
     * Credentials and host of the last successful connect, read later by the check thread and
     * cleared by removeEquipment.
     */
    protected String c_user = null;
    protected String c_comm = null;
    protected String c_host = null;
    /**
     * Last equipment type seen by checkNeType; it stays null until the first check completes.
     */
    protected String c_eqtype = null;
    protected MOID eqMOID = null;
    /**
     * Guards is_checking_ne: a check thread is started only while the flag is false, and the
     * thread clears it when it ends.
     */
    private Object check_ne_lock = new Object[0];
    private boolean is_checking_ne=false;
    
    /**
     * Connects the craft interface to the equipment with given parameters. If
     * the craft interface is already connected to an equipment actions will be
     * neccessary on existing resource before the craft will operate on the new
     * equipment.
     * 
     * @param user username for equipment
     * @param community community for equipment
     * @param host hostname or ip of equipment
     *  
     */
    public MOID connect(String user, String community, String host) throws AxxLoginException
    {
        // Using the resolved address means a host name and its IP map to the same resource id.
        String rid = createRID(host);
        // disconnect old equipment
        if (installedEq != null)
        {
            // If removal fails, connect still goes on and only logs at debug level.
            boolean success = removeEquipment(new RID(installedEq));
            if (!success)
            {
                cat.debug("Unable to remove equipment " + installedEq);
            }
        }
        // A null result comes from a failed load or from an existing bean with this RID; after a
        // successful removal, the craft then holds no equipment.
        eqMOID = addEquipment(user, community, host, rid);
        if(eqMOID == null){
            cat.warn("No equpment loaded");
        }
        else{
			c_user = user;
			c_comm = community;
			c_host = host;
			installedEq = rid;
			// If a check is already running, no second one is started.
			synchronized (check_ne_lock) {
				if (!is_checking_ne) {
					is_checking_ne = true;
					checkNeType();
				}
			}
        }
        
        if (eqMOID != null && eqMOID.getResourceId() != null)
        {
            // The listener is removed before it is added again, so only the filter for the new
            // resource id stays registered.
            NotificationHandler notHandler = this.context.getNotificationHandler();
            notHandler.removeNotificationListener(this);
            notHandler.addNotificationListener(this,new RIDFilter(eqMOID.getResourceId()), null);
        }        
        return eqMOID;
    }
    
    private MOID addEquipment(String user, String password, String host, String rid) throws AxxLoginException
    {
        ServiceLocator locator = ServiceLocator.getInstance();
        ManagementServer server = (ManagementServer) locator.lookup("ManagementServer", false);
        
        // The MOID sets only the RID, so it matches any bean on that resource; a match means the
        // equipment is already loaded, and the method returns null instead of loading it twice.
        MOIDList list = server.queryMBeans(new MOID(null, null, new RID(rid)));
        
        if (list.size() != 0){
            return null;
        }
        
        NeDiscovery neDiscovery = NeDiscovery.getInstance();
        MOID eqMoid = neDiscovery.load(host, password, user, password,new RID(rid));
        
        if (eqMoid != null)
        {
        	long seq = SequenceNumberGenerator.getInstance().getSequnceNumber();
        	long timestamp = Calendar.getInstance().getTime().getTime();
        	// Type 9 notification carrying the new equipment MOID, with this craft as ME moid,
        	// stamped in epoch milliseconds.
        	NeMgtNotification mgtNotification = new NeMgtNotification(9,eqMoid,seq, timestamp);
        	mgtNotification.setMeMoid(this.moid);
        	NotificationHandler notHandler = this.context.getNotificationHandler();
        	notHandler.handleNotification(mgtNotification, null);
        }
        return eqMoid;
    }
    
    /**
     * 
     * Remove given equipment
     * 
     * @param rid RID of equipment to remove
     * @return true for success
     */
    public boolean removeEquipment(RID rid)
    {
        ServiceLocator locator = ServiceLocator.getInstance();
        MBeanContainer container = (MBeanContainer) locator.lookup("MBeanContainer", true);
        
        try
        {
            // On any exception the connection fields are kept and false is returned; on success
            // they are all cleared, so the next connect skips removal.
            container.deleteMResource(rid);
        }
        catch (Exception ex)
        {
            cat.debug("Failed removing resource " + rid, ex);
            return false;
        }
        installedEq = null;
		c_user = null;
		c_comm = null;
		c_host = null;
		c_eqtype = null;
		eqMOID = null;
        return true;
    }
    
    private String createRID(String ip)
    {
        try
        {
            InetAddress address = InetAddress.getByName(ip);
            
            if (address == null)
                return ip;
            else
                return address.getHostAddress();
        }
        catch (UnknownHostException e)
        {
            return ip;
        }
    }
    
    public void resynchAlarms(MOID neMoid)
    {
    }
    
    public void handleNotification(Notification notification, Object handback)
    {
        if(notification instanceof NeMgtNotification){
        NeMgtNotification mgtNot = (NeMgtNotification)  notification;
        
        // Only management notification types 2 and 3 start a type check; other notifications are
        // ignored.
        if(mgtNot.getMgtNotifType() == 2
                || mgtNot.getMgtNotifType() == 3)
        {
			synchronized (check_ne_lock) {
				if (!is_checking_ne) {
					is_checking_ne = true;
					checkNeType();
				}
			}
        }
        }
    }
    
    public void handleNotifications(List notifications, Object handback)
    {
        // Each element is passed in list order to handleNotification; every element must be a
        // Notification, or the cast throws.
        for (Iterator iter = notifications.iterator(); iter.hasNext();)
        {
            Notification element = (Notification) iter.next();
            handleNotification(element, handback);
        }
    }
    
    // Checks in the background whether the NE type changed and reconnects if so
    private void checkNeType()
    {
        Thread t = new Thread("checkNeType")
        {
            public void run()
            {
                try
                {
                	if(cat.isDebugEnabled())
                		cat.debug("running checkNeType. Current EQ_TYPE:"+ c_eqtype);
                    NeDiscovery discovery = NeDiscovery.getInstance();
                    // Discovery uses the stored community as the second and fourth argument.
                    EquipmentDiscovery eqDiscovery = discovery.discover(c_host, c_comm, c_user, c_comm);

                    String new_eq_type = eqDiscovery.getEqType();
                    
                    if(new_eq_type!=null)
                    {
                    	//check if this is the first eq_type obj 
                    	 if(c_eqtype==null)
                         {
                             // The first type seen is only recorded and does not trigger a
                             // reconnect.
                             c_eqtype = new_eq_type; 
                         }
                    	 //check if the eq_type has changed
                         else if(!c_eqtype.equals(new_eq_type))
                        {
                         	// connect removes the installed equipment, which sets c_eqtype to
                         	// null, so the new type is stored after the reconnect to serve as the
                         	// baseline for the next check.
                         	cat.info("checkNeType detected NE change:" + c_eqtype + " -> "+new_eq_type);
                         	//emulate the connecting again
                        	connect(c_user, c_comm, c_host); 
                        	c_eqtype =  new_eq_type; //set, so that next time we must have a change to reconnect
							if (cat.isDebugEnabled())
								cat.debug("checkNeType reconnected to new version :" + c_eqtype);
                        }
                    }
                    else
                    {
                    	cat.warn("checkNeType: New EQ_TYPE was null!");
                    }
                }
                catch (Exception e)
                {
                    cat.error("checkNeType. Unexpected error!",e);
                }
                finally
                {
                	// Clearing the flag in finally lets a later connect or notification start a
                	// new check, even after an exception.
                	synchronized (check_ne_lock) {
                		is_checking_ne = false;
                	}
                }
            }
        };
       t.start();
    }
}
