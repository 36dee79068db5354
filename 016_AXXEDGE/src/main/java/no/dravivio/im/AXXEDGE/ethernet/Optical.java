/*
 * Formats an optical port's received and transmitted levels as display text.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class Optical extends DefaultDynamicMBean {
  private static final String ATTR_LRX = "LevelRX";
  private static final String ATTR_LTX = "LevelTX";

  public Optical (MBeanInfo instance)  {
    super(instance);
  }

  public String getLevelRX() {
    Integer val = (Integer)super.defaultGetObject(ATTR_LRX);
    // A missing value, or one at or below -40, shows "---"; otherwise the number gets " dBm", so
    // -12 gives "-12 dBm".
    if(val == null || val.intValue() <= -40) {
      return "---";
    }
    else {
      return "" + val + " dBm";
    }
  }

  public String getLevelTX() {
    Integer val = (Integer)super.defaultGetObject(ATTR_LTX);
    // Same rule as the received level.
    if(val == null || val.intValue() <= -40) {
      return "---";
    }
    else {
      return "" + val + " dBm";
    }
  }
}
