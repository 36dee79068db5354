/*
 * Derives the managed object class from this bean's object id (the text after its first 17
 * characters, up to "Trap") and caches it after the first call.
 */
package no.dravivio.im.OMS846.device;

import no.dravivio.mgt.MBeanInfo;

public class AlarmReportingSncp
    extends no.dravivio.im.AXXEDGE.device.AlarmReportingSncp {
  private String moclass = null;

  public AlarmReportingSncp(MBeanInfo info) {
    super(info);
  }

  public String getMoClass() {
    if (moclass == null) {
        String val = moid.getObjectId().toString();
        val = val.substring(17);
        int idx = val.indexOf("Trap");
        val = val.substring(0, idx);
        moclass = val;
    }
    return moclass;
  }

}
