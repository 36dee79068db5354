/*
 * Exposes four slot attributes as AxxEnum values of the EthernetBuffer enumeration. Each getter
 * reads and each setter writes the raw value of that slot through the resource, using this bean's
 * own id.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class EthernetBuffer extends DefaultDynamicMBean {

  /** constructor, takes MBeanInfo as argument **/
  public EthernetBuffer(MBeanInfo info) {
    super(info);
  }

  /** GETTERS/SETTERS **/

  // slot1
  public AxxEnum getSlot1() {
    // The resource value is cast to Integer and unboxed, so a null result throws
    // NullPointerException and any other type throws ClassCastException; the other three getters
    // behave the same.
    return new AxxEnum(((Integer)resourceGetAttribute(getId(), "Slot1")).intValue(), "EthernetBuffer");
  }

  // slot2
  public AxxEnum getSlot2() {
    return new AxxEnum(((Integer)resourceGetAttribute(getId(), "Slot2")).intValue(), "EthernetBuffer");
  }

  // slot3
  public AxxEnum getSlot3() {
    return new AxxEnum(((Integer)resourceGetAttribute(getId(), "Slot3")).intValue(), "EthernetBuffer");
  }

  // slot4
  public AxxEnum getSlot4() {
    return new AxxEnum(((Integer)resourceGetAttribute(getId(), "Slot4")).intValue(), "EthernetBuffer");
  }

  public void setSlot1(AxxEnum ethernetBuffer) {
    // Only what the enum's getValue returns is written, not the enum type name; a null argument
    // throws NullPointerException.
    resourceSetAttribute(getId(), "Slot1", ethernetBuffer.getValue());
  }

  public void setSlot2(AxxEnum ethernetBuffer) {
    resourceSetAttribute(getId(), "Slot2", ethernetBuffer.getValue());
  }

  public void setSlot3(AxxEnum ethernetBuffer) {
    resourceSetAttribute(getId(), "Slot3", ethernetBuffer.getValue());
  }

  public void setSlot4(AxxEnum ethernetBuffer) {
    resourceSetAttribute(getId(), "Slot4", ethernetBuffer.getValue());
  }

}
