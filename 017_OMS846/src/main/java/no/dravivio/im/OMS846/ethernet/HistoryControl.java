package no.dravivio.im.OMS846.ethernet;

import no.dravivio.im.common.IfIndex;
import no.dravivio.mgt.MBeanInfo;

public class HistoryControl
    extends no.dravivio.im.AXXEDGE.ethernet.HistoryControl {
  public HistoryControl(MBeanInfo info) {
    super(info);
  }

  /**
   * The interface that this data represents.
   * @preview intfc
   */
  public IfIndex getDataSource() {
    // Decorate each ifNumber with type information.
    int ifIdx = _getBridgePortNumber();
    IfIndex rc = new IfIndex(ifIdx);

    // There are 16 ports per slot, numbered from 1. For example, index 17 gives slot 2, port 1.
    rc.setSlotPort( (ifIdx-1)/16 + 1, (ifIdx-1) % 16 + 1);
    // Marks the index as LAN or WAN.
    rc = RMONSourceDecorator.decorate(resource, rc);

    return rc;
  }
}
