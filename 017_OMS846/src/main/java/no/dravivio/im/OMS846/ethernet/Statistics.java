package no.dravivio.im.OMS846.ethernet;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.im.common.IfIndex;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

public class Statistics
    extends no.dravivio.im.AXXEDGE.ethernet.Statistics {
  public Statistics(MBeanInfo info) {
    super(info);
  }

  /**
   * The interface that this data represents.
   * @preview intfc
   */
  public IfIndex getDataSource() {
    // Decorate each ifNumber with type information.
    int ifIdx = MOIDUtil.parseIntIndexAt(moid, 1);

    if (moid.getContext().startsWith("<WANX>")) {
      // VCG - incremented by 4, or by 1 when it is concatenated.
      boolean isGE = false;
      // Index 49 is GE when the VCG "t:4.2" answers Concatenation. It then becomes 50, which is
      // slot 4, port 2. Otherwise it becomes 53.
      if (ifIdx == 49) {
        // Might be GEx1
        try {
          MOID vcg = new MOID("no.dravivio.im.AXXEDGE.ethernet.VCGroup", "t:4.2",
                               resource.getRID());
          Object test = resource.getAttribute(vcg, "Concatenation");
          // A RemoteException leaves isGE false, so the +4 offset applies.
          isGE = test != null;
        } catch (RemoteException re) {
          // NOP
        }
      }

      ifIdx = isGE ? ifIdx + 1 : ifIdx + 4;
    }

    IfIndex rc = new IfIndex(ifIdx);

    rc.setSlotPort( (ifIdx-1)/16 + 1, (ifIdx-1) % 16 + 1);
    rc = RMONSourceDecorator.decorate(resource, rc);

    return rc;
  }
}
