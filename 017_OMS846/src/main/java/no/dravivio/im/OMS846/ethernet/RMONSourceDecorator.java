/*
 * Static helper that tags an IfIndex as LAN or WAN by probing the device. It first reads a LANX
 * attribute under a "test:slot.port" id. Only if that read finds nothing does it try a VCGroup
 * attribute under the same id.
 */
package no.dravivio.im.OMS846.ethernet;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.im.common.IfIndex;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;

/**
 * Marks an IfIndex as LAN or WAN by probing the LANX and VCGroup MBeans.
 */
public class RMONSourceDecorator {
  private RMONSourceDecorator() {}

  public static IfIndex decorate(ManagedResource mr, IfIndex input) {
    boolean isLANX = false;
    boolean isWANX = false;

    // For example, slot 2 and port 3 give "test:2.3".
    String test_oid = "test:" + input.getSlot() + "." + input.getPort();
    MOID lanx = new MOID("no.dravivio.im.AXXEDGE.ethernet.LANX",
                         test_oid, mr.getRID());
    isLANX = testGet(mr, lanx, "Description");

    if (!isLANX) {
      MOID vcg = new MOID("no.dravivio.im.AXXEDGE.ethernet.VCGroup",
                           test_oid, mr.getRID());
      isWANX = testGet(mr, vcg, "Concatenation");
    }

    input.setLan(isLANX);
    // Both flags are always written, so any earlier flags on the input are overwritten, and at
    // most one of them ends up true.
    input.setWan(isWANX);

    return input;
  }

  private static boolean testGet(ManagedResource mr, MOID m, String att) {
    boolean rc = false;
    try {
      // A null value and a RemoteException both count as absent, so a failed probe yields false
      // rather than an error.
      rc = mr.getAttribute(m, att) != null;
    } catch (RemoteException re) {
      // NOP
    }
    return rc;
  }
}
