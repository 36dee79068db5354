/*
 * Offers a ClearPM action attribute: reads return the bare ClearPM enumeration, and writes pass
 * only the "clear" value on to the resource.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.ConstraintRepository;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class MapperStatistics extends DefaultDynamicMBean
{

  private static String ENUM_CLEAR = "ClearPM";

  public MapperStatistics(MBeanInfo instance)
  {
	super(instance);
  }



 public AxxEnum getClearPM()
 {
   return new AxxEnum(ENUM_CLEAR);
 }

 public void setClearPM(AxxEnum en)
 {

 ConstraintRepository cr = resource.getConstraintRepository();
 AxxEnumConstraint clearEnum = (AxxEnumConstraint) cr.getConstraint(ENUM_CLEAR);
 // The numeric "clear" value comes from the ClearPM constraint in the resource's repository; any
 // other written value is ignored.
 int clear = clearEnum.getValue("clear");

 Integer val = (Integer)en.getValue();
 if (val.intValue() != clear)
   return;

 AttributeList atts = new AttributeList();
 atts.add(new Attribute("ClearPM", en.value()));

 // Sends only the ClearPM attribute for this object.
 resourceSetAttributes(moid, atts);

 }



}
