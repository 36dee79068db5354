package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.xc.XcConstants;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;

import org.apache.commons.collections.Closure;

/**
 * Splits the SPCBKLM attribute of each termination point into Slot, Port and CBKLM attributes.
 */
class SPCBKLMSplitter implements Closure, XcConstants {


  
  /**
   * Handle all parameters
   * @param arg the attribute list
   */
  public void execute(Object arg) {
    // This is the inverse of SPCBKLMCreator and is applied to the same three termination point
    // names.
    AttributeList lst = (AttributeList) arg;
    execute(lst, "A");
    execute(lst, "B");
    execute(lst, "Protection");
  }

  
  /**
   * Work methode
   * @param name Name of attribute to transform
   * @param lst AttributeList to modify
   */
  public static void execute(AttributeList lst, final String name) {
    // The combined attribute is always removed. An SPCBKLM value yields Slot, Port and CBKLM
    // attributes; any other value yields only a Port attribute.
    Attribute att = lst.removeAttribute(name);
    if (att != null) {
      Object val = att.getValue();

      if (val instanceof SPCBKLM) {
        SPCBKLM org = (SPCBKLM) val;
        lst.add("Slot" + name, org.getSlot());
        lst.add("Port" + name, org.getPort());
        lst.add("CBKLM" + name, org.getCbklm());

      } else {
        // Not an SPCBKLM: pass the value on as the port
        lst.add("Port" + name, val);
      }

    }
  }
  

}
