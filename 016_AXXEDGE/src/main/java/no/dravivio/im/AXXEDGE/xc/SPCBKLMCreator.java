package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.SPCBKLM;
import no.dravivio.im.common.xc.XcConstants;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;

import org.apache.commons.collections.Closure;

/**
 * Combines the Slot, Port and CBKLM attributes of each termination point into one SPCBKLM attribute.
 */
class SPCBKLMCreator implements Closure, XcConstants {


  /**
   * Handle create params
   */
  public void execute(Object arg) {
    // A, B and Protection are each combined on their own. A point without a CBKLM attribute keeps
    // its Slot and Port attributes unchanged.
    AttributeList lst = (AttributeList) arg;
    execute(lst, "A");
    execute(lst, "B");
    execute(lst, "Protection");
  }

  
  /**
   * Do the actual work
   * @param lst the list to modify
   * @param name the attribute to modify
   */
   public static void execute(AttributeList lst, final String name) {
    // The three source attributes are removed before the casts. On a ClassCastException none of
    // them remain in the list, and no combined value is added.
    Attribute cbklmAttr = lst.removeAttribute("CBKLM" + name);
    if (cbklmAttr != null) {
      Attribute slotAttr = lst.removeAttribute("Slot" + name);
      Attribute portAttr = lst.removeAttribute("Port" + name);
      try {
        // Slot defaults to 2 if not specified
        Integer slot = slotAttr == null ? new Integer(2) : (Integer) slotAttr.getValue();
        Integer port = (Integer) portAttr.getValue();
        CBKLM cbklm = (CBKLM) cbklmAttr.getValue();
        SPCBKLM value = new SPCBKLM(slot, port, cbklm);
        lst.add(name, value);
      } catch (ClassCastException cce) {
        cce.printStackTrace();
      }
    }
  }
}
