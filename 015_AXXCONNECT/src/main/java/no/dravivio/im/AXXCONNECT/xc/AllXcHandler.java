/*
 * Adapts the all-cross-connect handler to this equipment. The constructor redirects every slot
 * class entry in the inherited CONFIG_MAP to the local Slot class, configPrefix names the SDH
 * cross-connect table prefix, and slotConfig builds a map from slot number to module id that the
 * base handler uses.
 */
package no.dravivio.im.AXXCONNECT.xc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;

public class AllXcHandler extends no.dravivio.im.AXXEDGE.xc.AllXcHandler {

  public AllXcHandler(MBeanContext ctx) {
    super(ctx);
    /*
     * Set all slots for AxxConnect
     */
    Set keys = CONFIG_MAP.keySet();
    Iterator iter = keys.iterator();
    while (iter.hasNext()) {
      Object key = iter.next();
      Map layerConfig = (Map) CONFIG_MAP.get(key);
      layerConfig.put("SLOT_CLASS", "no.dravivio.im.AXXCONNECT.slot.Slot");
    }
    CONFIG_MAP.put("SLOT_CLASS", "no.dravivio.im.AXXCONNECT.slot.Slot");
  }


  protected String configPrefix() {
    return "axxConnectSdhXc";
  }


  /**
   * Slots 1 and 2 get the fixed module ids 23 and 25. Slots 3 and 4 read ExpectedModule from the
   * Slot MBeans "slot:3" and "slot:4" of this resource. If a read fails, the slot still gets a key
   * with a null value, for example {1=23, 2=25, 3=null, 4=...}.
   */
  protected Map slotConfig(ManagedResource res) {
    HashMap cfg = new HashMap();
    cfg.put(new Integer(1), new Integer(23));
    cfg.put(new Integer(2), new Integer(25));
    for (int i = 3; i <= 4; i++) {
      MOID slotMoid = new MOID(
          "no.dravivio.im.AXXCONNECT.slot.Slot",
          "slot:" + i,
          res.getRID());
      Integer moduleId = null;
      try {
        moduleId = (Integer) res.getAttribute(slotMoid,
            "ExpectedModule");
      }
      catch (RemoteException re) {}
      cfg.put(new Integer(i), moduleId);
    }
    return cfg;
  }


  protected String oldXcFabricClass() {
    return "no.dravivio.im.AXXCONNECT.xc.XCFabric";
  }

}
