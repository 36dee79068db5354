/*
 * Adapts the shared all-cross-connect handler to this node: the constructor writes the node's slot
 * class into every per-layer config map and into the top-level config, and the hooks supply the
 * config prefix, a slot-to-module table and the class name of the older fabric in this package.
 */
package no.dravivio.im.OMS846.xc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;

public class AllXcHandler extends no.dravivio.im.AXXEDGE.xc.AllXcHandler {
	private static String OMS846_SLOT_CLASS = "no.dravivio.im.OMS846.slot.Slot";
    
    public AllXcHandler(MBeanContext ctx) {
        super(ctx);
        
        // Each value in CONFIG_MAP is cast to Map here, so every entry present at this point must
        // hold a per-layer map.
        Set keys = CONFIG_MAP.keySet();
        Iterator iter = keys.iterator();
        
        while(iter.hasNext()) {
        	Object key = iter.next();
        	Map layerConfig = (Map) CONFIG_MAP.get(key);
        	layerConfig.put("SLOT_CLASS", OMS846_SLOT_CLASS);
        }
        // Put only after the loop, because this String value would fail the Map cast if the loop
        // met it.
        CONFIG_MAP.put("SLOT_CLASS", OMS846_SLOT_CLASS);
    }
    
   	protected String configPrefix() {return "oms846SdhXc";}
   	
   	/**
   	 * Fixed modules for slots 1 to 3; the module in slot 4 is read from
   	 * its expected module attribute.
   	 */
   	protected Map slotConfig(ManagedResource res) {
   		 
  		HashMap cfg = new HashMap();
        cfg.put( new Integer(1), new Integer(23));
        cfg.put( new Integer(2), new Integer(23));
        cfg.put( new Integer(3), new Integer(25));
        
       	MOID slotMoid = new MOID(OMS846_SLOT_CLASS, "slot:4", res.getRID());
       	Integer moduleId = null;
       	try {
       		moduleId = (Integer) res.getAttribute(slotMoid, "ExpectedModule");
       	}catch(RemoteException re){
       		// module stays unknown (null)
       	}
       	
        // Key 4 is always present; its value is null when the read threw RemoteException.
        cfg.put( new Integer(4), moduleId);
        return cfg;   		
   	}
   	
   	protected String oldXcFabricClass(){
        return "no.dravivio.im.OMS846.xc.XCFabric";
    }
}
