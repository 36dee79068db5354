/*
 * Fixes the software download destination to value 10 of the OMS846 Destination enum, bound to
 * this bean's container id.
 */
package no.dravivio.im.OMS846.device;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.MBeanInfo;

/**
 * Software download for the OMS846.
 */
public class SWDownload
    extends no.dravivio.im.AXXEDGE.device.SWDownload {
  public SWDownload(MBeanInfo info) {
    super(info);
  }

  public AxxEnum getDestination() {
    return new AxxEnum(10, "no.dravivio.im.OMS846.device.SWDownload:Destination",getContainerId());
  }
}
