/*
 * Manages equipment by IP address. addNe loads the equipment through NeDiscovery under the
 * resource id "TST:"+ip, unless a bean already uses that id, and remembers its MOID in neMap;
 * calling it again with the same ip returns the stored MOID. removeNe deletes the resource through
 * MBeanContainer and drops the entry, and getRID reads the map.
 */
package no.dravivio.im;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.as.ServiceLocator;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanContainer;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.RID;
import no.dravivio.mgt.security.AxxLoginException;

import org.apache.log4j.Category;

public class AXXNe extends DefaultDynamicMBean implements AXXNeMBean
{
    private static Category cat = Category.getInstance("no.dravivio.im.AXXNe");
    /**
     * Maps ip to the MOID of loaded equipment; only successful loads are stored.
     */
    private Map neMap = new HashMap();

    public AXXNe(MBeanInfo info)
    {
        super(info);
    }
    
    public synchronized MOID addNe(String ip, String community)
    {
        if(!neMap.containsKey(ip)){
	       	String rid = createRID(ip);
			MOID eqMoid = null;
			
			try
			{
			    // Login failures are logged and handled like a failed load.
			    eqMoid = addEquipment( community, ip, rid);
			}
			catch (AxxLoginException e)
			{
				cat.warn("Failed logging in: "+e.getMessage());
			}
			if(eqMoid==null){
			    cat.warn("No equpment loaded");
			    return null;
			}
			
			synchronized (neMap)
			{
			    neMap.put(ip,eqMoid);
			}
			
			return eqMoid;
        }
	    else
	    {
	        return (MOID) neMap.get(ip);
	    }
    }
    
    private MOID addEquipment(String community, String ip, String rid) throws AxxLoginException
    {
	    ManagementServer server = this.context.getManagementServer();
	    
	    MOIDList list = server.queryMBeans(new MOID(null, null, new RID(rid)));	  
	    
	    if (list.size() != 0){
	        return null;
	    }
	    
	    NeDiscovery discovery = NeDiscovery.getInstance();
	    // Passes null for the user and password arguments.
	    return discovery.load(ip, community, null, null, new RID(rid));
    }
    
    private String createRID(String ip)
    {
        return "TST:"+ip;
    }


	public RID removeNe(String ip)
    {
        if(neMap.containsKey(ip)){
            MOID moid = (MOID) neMap.get(ip);
            // On failure the entry stays in the map so removal can be tried again, and null is
            // returned.
            boolean success = removeEquipment(moid.getResourceId());
            if(success){
                synchronized (neMap)
                {
                    neMap.remove(ip);
                }
                return moid.getResourceId();
            }
        }
        
        return null;
    }
    
    private boolean removeEquipment(RID rid){
        ServiceLocator locator = ServiceLocator.getInstance();
        MBeanContainer container = (MBeanContainer)locator.lookup("MBeanContainer",true);
        
        try{
            container.deleteMResource(rid);
        }
        catch (Exception ex)
        {
            cat.warn("Failed deleting equipment "+rid, ex);
            return false;
        }
        return true;
    }

   
	public RID getRID(String ip)
	{
		// Returns null for an ip that was never added or has been removed.
		if(neMap.containsKey(ip)){
	        MOID moid = (MOID) neMap.get(ip);
	        return moid.getResourceId();
	    }
	    
	    return null;
	}

}
