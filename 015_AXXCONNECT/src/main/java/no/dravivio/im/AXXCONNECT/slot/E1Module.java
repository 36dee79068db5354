/*
 * Managed object for the E1 module in slot 2. ShutdownRestart is a write-only command, and
 * getNativeModule reads the module type from the device. A read failure counts as unknown module
 * 999. When the type changes, getNativeModule queries the children of slot:1, and getMBeanInfo
 * drops most attributes for an unknown module.
 */
package no.dravivio.im.AXXCONNECT.slot;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

/**
 * Reference description for class E1Module
 */
public class E1Module extends DefaultDynamicMBean {
  private static final String ATTR_SHUTDOWN = "ShutdownRestart";
  private static final String ATTR_PHYS = "PhysicalInventory";
  private static final String ENUM_SHUTDOWN = "no.dravivio.im.AXXEDGE.slot.Slot:ShutdownRestart";
  /**
   * Last native module value seen. It starts at -1, so the first call always queries.
   */
  private int e1module_mode = -1;
  
  /**
   * Constructor for E1Module
   * @param mbi
   */
  public E1Module(final MBeanInfo mbi) {
    super(mbi);
  }
  
  public AxxEnum getShutdownRestart() {
    return new AxxEnum(0, ENUM_SHUTDOWN);
  }
  
  public Integer getSlotNumber() {
    return new Integer(2);
  }
  
  /**
   * Value 1 restarts, 2 shuts down, and anything else is ignored.
   */
  public void setShutdownRestart(AxxEnum value) {
    int val = ((Integer) value.getValue()).intValue();
    switch (val) {
      case 1:
        restart();
        break;
      case 2:
        shutDown();
        break;
      default:
        break;
    }
  }
  
  public void shutDown() {
    resource.setAttribute(moid, ATTR_SHUTDOWN,
      new Integer(2));
  }
  
  public void restart() {
    resource.setAttribute(moid, ATTR_SHUTDOWN,
      new Integer(1));
  }
  
  public MBeanInfo getMBeanInfo() {
    MBeanInfo info = (MBeanInfo)super.getMBeanInfo().clone();
    
    /* Problem when the module is not known. Remove attrs */
    if (getNativeModule().value() == 999) {
      info.removeAttribute("AlarmReporting");
      info.removeAttribute("ServiceState");
      info.getAttribute("SlotNumber").setHidden(true);
      info.removeAttribute("Description");
      info.removeAttribute("ModuleInterface");
      info.removeAttribute("ShutdownRestart");
    }
    return info;
  }
  
  public AxxEnum getNativeModule()
  {
    Integer test = null;
    try
    {
      // Any exception while reading, not only a missing value, becomes 999.
      test = (Integer) resource.getAttribute(moid, "NativeModule",true);
    }
    catch(Exception e)
    {
      test = new Integer(999);
    }

    // Querying only on change keeps repeated reads, including those from getMBeanInfo, from
    // querying again and again.
    if(test.intValue() != e1module_mode)//if different, do query
    {
      QueryPathElement [] paths = new QueryPathElement [2];
      MOID [] moids = new MOID[1];
      // The MOID uses the runtime class name with the fixed index slot:1.
      moids[0] = new MOID(getClass().getName(), "slot:1", resource.getRID());
      paths[0] = new QueryPathElement(null, null, null, moids[0], null);
      paths[1] = new AnyElement();
      resource.getMBeanContainer().queryMBeans(new QueryPath(paths));
      e1module_mode = test.intValue();
    }
    return new AxxEnum(test.intValue(), "no.dravivio.im.AXXCONNECT.slot.BaseModule:InstalledModule");
  }
}
