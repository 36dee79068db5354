/*
 * Finds the interface an RMON alarm watches. The shared helper turns the alarm variable OID into
 * an ifIndex. That index is split into slot and port at 16 ports per slot, then tagged LAN or WAN
 * by RMONSourceDecorator.
 */
package no.dravivio.im.OMS846.ethernet;

import no.dravivio.im.AXXEDGE.ethernet.RMONSourceHelper;
import no.dravivio.im.common.IfIndex;
import no.dravivio.im.common.ObjectIdentifier;
import no.dravivio.mgt.MBeanInfo;

public class RMONAlarm
    extends no.dravivio.im.AXXEDGE.ethernet.RMONAlarm {
  public RMONAlarm(MBeanInfo info) {
    super(info);
  }

  /**
   * The interface that this data represents.
   * @preview intfc
   */
  public IfIndex getDataSource() {
    // Use helper class to get the ifIndex
    ObjectIdentifier oi = (ObjectIdentifier)resource.getAttribute(moid, "AlarmVariable");
    int ifIdx =  RMONSourceHelper.getInstance().getSourceIndex(oi);
    IfIndex rc = new IfIndex(ifIdx);

    // With ports numbered from 1, ifIndex 18 gives slot 2 and port 2, and ifIndex 16 gives slot 1
    // and port 16.
    rc.setSlotPort( (ifIdx-1)/16 + 1, (ifIdx-1) % 16 + 1);
    rc = RMONSourceDecorator.decorate(resource, rc);

    return rc;
  }
}
