/*
 * Prepares the attributes for a new VLAN port row. init resolves the requested BridgePortNumber to
 * a device interface index and adds ".vlanIndex.ifIndex" as VlanIfIndex. It then rejects the row
 * if provider tagging is enabled on that interface. createIndexPart later uses VlanIfIndex as the
 * row index and can remove the index attributes. When only slot and port are known, init looks the
 * interface index up by "slot.port" in the WAN and LAN tables. It then tries the X variants and
 * finally uses a 16-ports-per-slot formula.
 */
package no.dravivio.im.AXXEDGE.bridge;

import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.il.snmp.OperationMappingEntry;
import no.dravivio.il.snmp.SnmpAdapter;
import no.dravivio.il.snmp.strategy.RowCreateAndGoStrategy;
import no.dravivio.im.common.IfIndex;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.MOID;

import org.apache.log4j.Category;

/**
 * A strategy for adding VLANPort instances to the device.
 * The class contains behaviour specific for AXXEDGE
 *
 */
public class VLANPortRowCreateStrategy extends RowCreateAndGoStrategy {
  
  private static Category cat = Category.getInstance("im.AXXEDGE.bridge.VLANPortRowCreateStrategy");
  
 private static final String PROVIDER_TAGGING_ERROR = "The port can not be added to this VLAN since the port has \n"+
                                                      "provider-tags enabled and is allready used in another VLAN.";
  
 // The oid prefixes used by init are kept in their own methods, such that
 // subclasses can supply different ones.
 
 protected String getWanPortIfIndexOid(){
   return "axxEdgeWanPortIfIndex.";
 }
 
 protected String getLanPortIfIndexOid(){
   return "axxEdgeEthPortIfIndex.";
 }
 
 protected String getWanXPortIfIndexOid(){
   return "axxEdgeWanXPortIfIndex.";
 }
 
 protected String getLanXPortIfIndexOid(){
   return "axxEdgeEthLanXPortIfIndex.";
 }

 
  
 protected String getProviderTagOid(){
   return "axxPoliceConfQTagEnable.";
 }
  
  public void init(Object[] params, SnmpAdapter adapter, OperationMappingEntry opEntry){
    
    IfIndex ifIdx = null;
    // -1 marks an interface index not yet known; it stays -1 when no BridgePortNumber attribute is
    // given.
    int ifIndex = -1;
    
    try{
      String objIdStr = ((MOID)params[0]).getObjectId().getId();
      AttributeList attributes = 
        (AttributeList)params[1];
        
      // The VLAN index is the text after the last colon of the table object id.
      String vlanIfIndex = objIdStr.substring(objIdStr.lastIndexOf(":") + 1);
       
      Attribute ifIndexAtt = attributes.getAttribute("BridgePortNumber");
      if(ifIndexAtt != null){
        ifIdx = (IfIndex)ifIndexAtt.getValue();
        ifIndex = ifIdx.getIfIndex();
      }
      
      // A lookup is only needed when an IfIndex was supplied without a positive interface index.
      if((ifIndex <= 0) && (ifIdx != null)){
        
        int slotI = ifIdx.getSlot();
        int portI = ifIdx.getPort();
       
        if(slotI==0 || portI==0){
          throw new AttributesOperationException("Unable to add VLAN port. BridgePortNumber: Slot or port missing");
        }else{
          Object wanInd = null;
          try{
            wanInd = adapter.getAttribute(getWanPortIfIndexOid() + slotI + "." + portI, true,null);
          }catch(RemoteException re){ wanInd = null;}
           
          Object lanInd = null;   
          try{
            lanInd = adapter.getAttribute(getLanPortIfIndexOid() + slotI + "." + portI, true, null);
          }catch(RemoteException re){ lanInd = null;}
          // The X tables are only tried when neither basic table answered.
          if(wanInd == null && lanInd == null){
            try {
              wanInd = adapter.getAttribute(getWanXPortIfIndexOid() + slotI + "." + portI,  true, null);
            }catch(RemoteException re){ wanInd = null;}            
            try{
              lanInd = adapter.getAttribute(getLanXPortIfIndexOid() + slotI + "." + portI, true, null);
            }catch(RemoteException re){ lanInd = null;}
            // A WAN answer takes precedence over a LAN answer in both branches.
            if(wanInd != null){
              ifIndex = ((Integer)wanInd).intValue();
            }else if(lanInd != null){
              ifIndex = ((Integer)lanInd).intValue();
            }
            // Fallback formula, for example slot 2, port 3 gives 19.
            if(ifIndex <= 0){
              ifIndex = ((slotI -1 ) * 16)+ portI;
            }
          }else{
            // In this branch there is no formula fallback, so a non-positive table value is kept
            // as is.
            if(wanInd != null){
              ifIndex = ((Integer)wanInd).intValue();
            }else if(lanInd != null){
              ifIndex = ((Integer)lanInd).intValue();
            }  
          }
        }
      }
      // For example VLAN index "5" and interface index 19 give ".5.19"; the leading dot is kept by
      // createIndexPart.
      attributes.add("VlanIfIndex","."+vlanIfIndex + "." + ifIndex);
    }catch(AttributesOperationException aoe){
      // Validation errors are rethrown to the caller. Any other exception is only logged, so
      // VlanIfIndex may not have been added and createIndexPart then rejects the row.
      throw aoe;  
    }catch(Exception ex){
      cat.error("init caught " +ex.getClass().getName()+":"+ex.getMessage(),ex);   
    }
    
    // Runs even after a logged error, using whatever ifIdx and ifIndex were reached.
    checkProviderTagSettings(adapter,ifIdx,ifIndex);
    
  }
  
  private void checkProviderTagSettings(SnmpAdapter adapter, IfIndex ifIdx, int ifIndex){
    Object providerTag = null;
    try{
      // Read and environment failures leave providerTag null, which allows the port to be added.
      providerTag = adapter.getAttribute(getProviderTagOid()+ifIndex,true,null);
    }catch(RemoteException re){ 
    }catch(EnvironmentException ee){
    }
    // Only the value 1 blocks the addition.
    if(providerTag != null && ((Integer)providerTag).intValue() == 1){
      int slot = ifIdx.getSlot();
      int port = ifIdx.getPort();
      String message = "";
      // Slot/port wording is used only when both are non-zero, otherwise the message names the
      // interface index.
      if(slot != 0 && port != 0){
        message = "Unable to add port "+ifIdx.getSlot() + "/" +ifIdx.getPort() + ".\n\n";
      }else{
        message = "Unable to add the specified port ( Interface Index = "+ifIndex+").\n\n";
      }
      message += PROVIDER_TAGGING_ERROR;
      throw new AttributesOperationException(message);
    }
  }
  
  /**
   * Uses the VlanIfIndex attribute as the index part, optionally removing
   * the index attributes from the list.
   */
  protected String createIndexPart(AttributeList alist, String[] indices, boolean removeIndices) {
    StringBuffer sb = new StringBuffer();
    Attribute att_ifindex  = alist.getAttribute("VlanIfIndex");
    Attribute att_slot = alist.getAttribute("Slot");
    Attribute att_port = alist.getAttribute("Port");    
    if (att_ifindex != null){
      // The VlanIfIndex value is appended unchanged; the indices array is not used.
      sb.append(att_ifindex .getValue());
      // Slot and Port are removed together with VlanIfIndex so they are not sent as column values.
      if (removeIndices) {
        alist.remove(att_ifindex );
        if (att_slot != null) alist.remove(att_slot);
        if (att_port != null) alist.remove(att_port);
      }
      return sb.toString();
    }else{
      throw new IllegalArgumentException("Attribute vlanIfIndex not found in addRow; is index and mandatory");
    }
  }
}
