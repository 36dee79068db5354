/*
 * MBean for a VLAN that offers the user a device restart after settings that only take effect on
 * restart. The two after-reset setters write their attribute and raise promptUser. setAttributes
 * clears the flag, delegates to the superclass and, if the flag was raised meanwhile, sends the
 * user a restart question through the context callback. getProtocol folds ProtocolType and
 * ProtocolNumber into one enum value.
 */
package no.dravivio.im.AXXEDGE.bridge;

import java.util.ArrayList;

import no.dravivio.common.msg.Msg;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.OperationException;
import no.dravivio.mgt.cb.AttributeHolder;
import no.dravivio.mgt.cb.MgtActions;
import no.dravivio.mgt.cb.NoAction;
import no.dravivio.mgt.cb.SetAttributesAction;

public class VLAN extends DefaultDynamicMBean {
  
  private static final String ATTR_PROTTYPE="ProtocolType";
  private static final String ATTR_PROTNUM="ProtocolNumber";
  private static final String ATTR_VLANENTR_AFTER = "VlanMaxEntriesAfterReset";
  private static final String ATTR_VLANTYPE_AFTER="VlanTypeAfterReset";
  private static final String ATTR_RESTART="Restart";
  private static final String ENUM_VLANPROT = "VlanProtocol";
  
  /**
   * Set by the after-reset setters and checked once at the end of each setAttributes call, so
   * several such changes produce only one prompt.
   */
  private boolean promptUser = false;
  
  public VLAN(MBeanInfo info) {
    super(info);
  }
  
  /**
   * The write goes straight to the resource, before any restart.
   */
  public void setVlanMaxEntriesAfterReset(Integer val){
    resource.setAttribute(moid,ATTR_VLANENTR_AFTER, val);
    promptUser = true;
  }
  
  /**
   * The enum's underlying value is written, not the AxxEnum object.
   */
  public void setVlanTypeAfterReset(AxxEnum val){
    resource.setAttribute(moid,ATTR_VLANTYPE_AFTER, val.getValue());
    promptUser = true;
  }
  
  public AxxEnum getProtocol(){
    int prType = ((Integer)resource.getAttribute(moid,ATTR_PROTTYPE)).intValue();
    // Type 0 gives the "NAEnum" enum instead of a VlanProtocol value.
    if(prType == 0)
      return new AxxEnum("NAEnum",getContainerId());
    int val = prType * 100;
    // Only type 1 adds the protocol number, for example type 1 and number 6 give 106, while type 2
    // gives 200 without reading ProtocolNumber.
    if(val==100){
      int prNum = ((Integer)resource.getAttribute(moid,ATTR_PROTNUM)).intValue();
      val += prNum;
    }
    return new AxxEnum(val,ENUM_VLANPROT,getContainerId());
  }
  
  /**
   * Builds a callback offering two actions, NoAction or a set of Restart=1 on this VLAN's MOID,
   * with the restart question as the message.
   */
  private void propmtForRestart(){
 
    String text = "Device must be restarted before the change has any effect.\n";
    text += "Do you want to restart the device?";
    
    AttributeList setAtts = new AttributeList();
    setAtts.add(new Attribute(ATTR_RESTART,new Integer(1)));
    // The holder targets this VLAN's own MOID, so the restart is written through the same object.
    AttributeHolder holder = new AttributeHolder(moid,setAtts,false);
    ArrayList holderList = new ArrayList();
    holderList.add(holder);
    SetAttributesAction saa = new SetAttributesAction();
    saa.setAttributes(holderList);
    MgtActions actions = new MgtActions(new Msg(Msg.USER,1,text));
    actions.addActions(new NoAction());
    actions.addActions(saa);
    
    // The actions go to the current user context's callback; this method does not perform the
    // restart itself.
    context.getUserContext().getCallback().callback(actions);
  }
  
  /**
   * synchronized keeps concurrent calls from clearing or reading each other's promptUser flag.
   */
  public synchronized AttributeList setAttributes(AttributeList attributes) throws MBeanException, OperationException {
    
    // Reset first so that a flag left from an earlier call cannot trigger a prompt.
    promptUser = false;
    AttributeList retval = super.setAttributes(attributes);
    if(promptUser){
      // The prompt is sent only after the superclass call returns; if it throws, no prompt is
      // sent.
      propmtForRestart();
    }
    return retval;
  }
  
}
