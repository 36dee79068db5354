/*
 * Exposes the LCAS operational mode as a settable attribute that writes through to the managed
 * resource and then announces the change.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class LCAS extends DefaultDynamicMBean
{
  public static final String ATTR_LCAS_OP_MODE = "LcasOperationalMode";

  public LCAS(MBeanInfo instance)
  {
    super(instance);
  }

  /**
   * Sets the Lcas operational mode.
   *
   * @param value The value to set the attribute to
   */
  public void setLcasOperationalMode(AxxEnum value)
  {
    // The resource gets the enum's raw value, while the notification below carries the enum
    // itself. If this write throws, no change is announced.
    context.getResource().setAttribute(getId(),
                                       ATTR_LCAS_OP_MODE,
                                       value.getValue());

    AttributeList attrList = new AttributeList();
    attrList.add(new Attribute(ATTR_LCAS_OP_MODE, value));
    super.sendAVC(attrList);
  }

}
