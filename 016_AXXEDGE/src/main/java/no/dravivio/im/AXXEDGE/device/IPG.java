package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

/**
 * Class that represents the IPG attribute of the class "IPGs" instances.
 * It is used to enable a better "special treatment" of this special datatype. 
 * 
 */
public class IPG extends DefaultDynamicMBean {

  /** constructor, takes MBeanInfo as argument */
  public IPG(MBeanInfo info) {
    super(info);
  }

  /** getters */
  public AxxEnum getSlot1IPG() {
    // The raw attribute must be an Integer. A null value throws NullPointerException.
    return new AxxEnum(((Integer)resourceGetAttribute(getId(), "Slot1IPG")).intValue(), "IPG");
  }

  public AxxEnum getSlot2IPG() {
    return new AxxEnum(((Integer)resourceGetAttribute(getId(), "Slot2IPG")).intValue(), "IPG");
  }

  public AxxEnum getSlot3IPG() {
    return new AxxEnum(((Integer)resourceGetAttribute(getId(), "Slot3IPG")).intValue(), "IPG");
  }

  public AxxEnum getSlot4IPG() {
    return new AxxEnum(((Integer)resourceGetAttribute(getId(), "Slot4IPG")).intValue(), "IPG");
  }

  /** setters */
  public void setSlot1IPG(AxxEnum ipg) {
    resourceSetAttribute(getId(), "Slot1IPG", ipg.getValue());
  }
  
  public void setSlot2IPG(AxxEnum ipg) {
    resourceSetAttribute(getId(), "Slot2IPG", ipg.getValue());
  }

  public void setSlot3IPG(AxxEnum ipg) {
    resourceSetAttribute(getId(), "Slot3IPG", ipg.getValue());
  }

  public void setSlot4IPG(AxxEnum ipg) {
    resourceSetAttribute(getId(), "Slot4IPG", ipg.getValue());
  }

}
