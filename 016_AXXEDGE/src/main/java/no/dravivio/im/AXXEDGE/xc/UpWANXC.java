package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

/**
 * Proxy that reports Direction 1 and reads its usage values from the WAN VC.
 */
public class UpWANXC extends WANXC {

  
  public UpWANXC(MBeanInfo info) {
    super(info);
  }

  /**
   * Returns the direction of this proxy object.
   */
  public AxxEnum getDirection() {
    return new AxxEnum(1, "Direction");
  }

  /**
   * Returns the SinkXcUsage of the WAN VC, or the value 1 when it can't be read.
   */
  public AxxEnum getSinkXcUsage() {
    // 1 is returned when there is no WAN VC id, the read fails with RemoteException, or the value
    // is null.
    int free = 1;
    Integer sink = null;
    AxxEnum sinkUsage = new AxxEnum(free, "GuiXcUsage", getContainerId());
    MOID wanvc = null;
    wanvc = getWANVCMOID();
    if ( (wanvc != null) && (wanvc instanceof MOID) ) {
      try {
        // Only RemoteException is caught. The value must be an Integer or null, or the cast
        // throws.
        sink = (Integer)resource.getAttribute(wanvc, "SinkXcUsage", true);
      } catch (RemoteException re) {
        // keep the default usage
      }
    }
    
    if (sink != null) {
      sinkUsage = new AxxEnum(sink.intValue(), "GuiXcUsage", getContainerId() );
    }
    
    return sinkUsage;
  }

  /**
   * Returns the SourceXcUsage of the WAN VC, or the value 1 when it can't be read.
   */
  public AxxEnum getSourceXcUsage() {
    // Same fallback rules as getSinkXcUsage, applied to SourceXcUsage.
    int free = 1;
    Integer source = null;
    AxxEnum sourceUsage = new AxxEnum(free, "GuiXcUsage", getContainerId());
    MOID wanvc = null;
    wanvc = getWANVCMOID();
    
    if ( (wanvc != null) && (wanvc instanceof MOID) ) {
      try {
    	source = (Integer)resource.getAttribute(wanvc, "SourceXcUsage", true);
      } catch (RemoteException re) {
        // keep the default usage
      }
    }
    
    if (source != null) {
      sourceUsage = new AxxEnum(source.intValue(), "GuiXcUsage", getContainerId());
    }
    
    return sourceUsage;
  }

}
