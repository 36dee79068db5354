/*
 * Describes one topology node: its id, its router address, its management ports as address-to-mask
 * pairs, and its SDH ports keyed by "slot.port". The no-argument constructor and the
 * package-private setters let a parser fill in a node step by step, while the other constructor
 * takes ready-made maps.
 */
package no.dravivio.im.common.bulk;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class TopologyNode
   implements Serializable
{
   private String id, routerIp;
   private Map mgtPorts;
   private Map sdhPorts;
   
   public TopologyNode(String id, String routerIp, Map mgtPorts, Map sdhPorts)
   {
      this.mgtPorts = new HashMap();
      this.sdhPorts = new HashMap();
      
      this.id = id;
      this.routerIp = routerIp;
      // The given maps are stored as they are, not copied, so later changes made by the caller
      // show through this node.
      this.mgtPorts = mgtPorts;
      this.sdhPorts = sdhPorts;
   }
   
   public TopologyNode() 
   {
      this.mgtPorts = new HashMap();
      this.sdhPorts = new HashMap();   
   }
   
   void setId(String id) {
       this.id = id;
   }
   
   void setRouterIp(String routerIp) {
       this.routerIp = routerIp;
   }
   
   public String getId() {
      return id;
   }
   
   public void addSdhPort(SdhPort port) {
     // The key is built from the port's own slot and port; for example, slot 3 and port 2 give
     // "3.2". A second port with the same pair replaces the first.
     sdhPorts.put("" + port.getMySlot() + "." + port.getMyPort(), port);
   }
   
   public SdhPort getSdhPort(int slot, int port) {
      // Uses the same "slot.port" key format as addSdhPort and returns null when there is no such
      // port.
      return (SdhPort)sdhPorts.get("" + slot + "." + port);
   }
   
   public SdhPort[] getSdhPorts() {
     Collection c = sdhPorts.values();
     return (SdhPort[])c.toArray(new SdhPort[c.size()]);
   }
   
   public String getRouterIp() {
      return routerIp;
   }
   
   void addMgtPort(String addr, String mask) {
      // Adding the same address again overwrites its mask.
      mgtPorts.put(addr, mask);
   }
   
   public Collection getMgtPorts() {
      // Returns the map's live key view, so it follows later additions.
      return mgtPorts.keySet();
   }
   
   public String getMgtPortMask(String ip) {
      return (String)mgtPorts.get(ip);
   }

   public String toString()
   {
      return "TopologyNode@" + hashCode() +
             "[id=" + id + 
             ",routerIp=" + routerIp + 
             ",sdhPorts=" + sdhPorts.keySet() +
             ",mgtPorts=" + mgtPorts.keySet() + "]";
   }
}
