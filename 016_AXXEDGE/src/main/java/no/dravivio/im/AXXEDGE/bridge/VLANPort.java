/*
 * MBean for a VLAN port that turns the stored bridge port number into an IfIndex carrying slot,
 * port and WAN/LAN flags. The raw number and the IfIndex object are cached after the first read,
 * while flags and slot/port are recomputed on every call unless the port is a link aggregation.
 * getWanPort and getLanPort read IsWAN/IsLAN, falling back to IsWANX/IsLANX, on a MOID addressed
 * by the bridge port number. The tagging setters refuse changes while ProviderTags is 1 on devices
 * with the providervlan feature.
 */
package no.dravivio.im.AXXEDGE.bridge;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.IfIndex;
import no.dravivio.im.common.IfIndexE;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.RID;

public class VLANPort extends DefaultDynamicMBean {
  
  private static final String ATTR_PORTNUM = "BridgePortNumber";
  private static final String ATTR_ISWAN = "IsWAN";
  private static final String ATTR_ISLAN = "IsLAN";
  private static final String ATTR_ISWANX = "IsWANX";
  private static final String ATTR_ISLANX = "IsLANX";
  
  private static final String SET_TAGGING_ERROR = "Unable to set value since this VLAN port has provider-tags enabled.\n"+
                                                  "Go to ProviderVLAN table in order to disable provider-tags.";
  
  
  private Integer ifIndex;
  private IfIndex ifIndex2;
  
  public VLANPort(MBeanInfo info) {
    super(info);
  }
  
  
  public IfIndex getBridgePortNumber() {
    int slot = 0;
  	if (ifIndex2 == null) {
  	  int ifIdx = _getBridgePortNumber();
  	  // With the axx155e feature the index is wrapped in IfIndexE instead of IfIndex; the choice
  	  // is made once and cached.
  	  if(resource.getFeatures(false).isDefined("axx155e"))
  	    ifIndex2 = new IfIndexE(ifIdx);
  	  else
        ifIndex2 = new IfIndex(ifIdx);    
  	}
  	if (!ifIndex2.isLinkAggregation()) {
  	  // On axx155e the slot depends only on the index, for example index 5 gives slot 4 and index
  	  // 2 gives slot 3.
  	  if (resource.getFeatures(false).isDefined("axx155e")){
        if(ifIndex2.getIfIndex() > 4)
          slot = 4;
        else
          slot = 3;
      }else
        slot = ((ifIndex2.getIfIndex()-1)/16)+1;
  	  int wanPort = getWanPort();
  	  int lanPort = 0;
  	  // The LAN attribute is only read when the port is not a WAN port.
  	  if (wanPort == 0){
  	    lanPort = getLanPort();
      }
	  boolean isWan = wanPort != 0;
	  ifIndex2.setWan(isWan);
  	  boolean isLan = lanPort != 0;
  	  ifIndex2.setLan(isLan);
      // The WAN or LAN attribute value itself is used as the port number within the slot.
      if (isWan)
  	    ifIndex2.setSlotPort(slot, wanPort);
  	  else if(isLan)
  	    ifIndex2.setSlotPort(slot, lanPort);
   	  else  
  	    ifIndex2.setSlotPort(((ifIndex2.getIfIndex()-1)/16)+1,((ifIndex2.getIfIndex()-1)%16)+1);       
  	}
    return ifIndex2;
  }

  public void setTagging(AxxEnum value){
    if(resource.getFeatures(false).isDefined("providervlan")){
      // Only value 2 is checked against ProviderTags; other values are set without a check.
      if(value.value()==2){
        Integer ptVal = null;
        try{
          ptVal = (Integer)resource.getAttribute(moid,"ProviderTags",true);
          if(ptVal != null && ptVal.intValue() == 1){
            throw new AttributesOperationException(SET_TAGGING_ERROR);
          }
        }catch(RemoteException re){ ; }
      }
      
    }
    defaultSetObject("Tagging", value);
  }
  
  /**
   * Unlike setTagging, every value is checked here and a failing read is not caught.
   */
  public void setForbiddenEgressPort(AxxEnum value){
    if(resource.getFeatures(false).isDefined("providervlan")){
      Integer ptVal = (Integer)resource.getAttribute(moid,"ProviderTags",true);
      if(ptVal != null && ptVal.intValue() == 1){
        throw new AttributesOperationException(SET_TAGGING_ERROR);
      }
    }
    defaultSetObject("ForbiddenEgressPort", value);
  }
  
  private Integer _getBridgePortNumber() {
  	if (ifIndex == null)
  	  ifIndex = (Integer)resource.getAttribute(moid, ATTR_PORTNUM);
  	return ifIndex;
  }
  
  private int getWanPort() {
	  int result = 0;
	  String oid= moid.getObjectId().toString();
	  RID rid = moid.getResourceId();
	  // The MOID keeps the text up to the colon and replaces the rest with the bridge port number,
	  // for example "VLANPort:3.7" with port 7 gives "VLANPort:7".
	  MOID newMoid = new MOID(moid.getClassname(),oid.substring(0,oid.indexOf(":")+1)+_getBridgePortNumber(),rid);
	  Object val=null;
	  try{
	    val = resource.getAttribute(newMoid,ATTR_ISWAN,true);
	  }catch(RemoteException re){;}
	  if(val != null){
      result = ((Integer)val).intValue();
	  }else{
	    try{
	      val = resource.getAttribute(newMoid,ATTR_ISWANX,true);
	    }catch(RemoteException re){;}
	    if(val != null){
	      result = ((Integer)val).intValue();
	    }
	  } 
	  return result;
	}
  
  private int getLanPort() {
    int result = 0;
    String oid= moid.getObjectId().toString();
    RID rid = moid.getResourceId();
    MOID newMoid = new MOID(moid.getClassname(),oid.substring(0,oid.indexOf(":")+1)+_getBridgePortNumber(),rid);
    Object val=null;
    try{
      val = resource.getAttribute(newMoid,ATTR_ISLAN,true);
    }catch(RemoteException re){;}
    if(val != null){
      result = ((Integer)val).intValue();
    }else{
      try{
        val = resource.getAttribute(newMoid,ATTR_ISLANX,true);
      }catch(RemoteException re){;}
      if(val != null){
        result = ((Integer)val).intValue();
      }
    } 
    return result;
  }
}
