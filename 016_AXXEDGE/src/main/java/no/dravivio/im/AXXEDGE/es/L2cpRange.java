/*
 * Presents the From and To attributes of an L2CP range to clients as L2CPRangeMacAddress objects,
 * while the superclass stores and returns them as Integers. Reads convert after the superclass
 * fetch, and writes convert back before the list reaches the superclass. Single-attribute get and
 * set go through the list methods, so both paths convert.
 */
package no.dravivio.im.AXXEDGE.es;

import no.dravivio.im.tech.es.L2CPRangeMacAddress;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.OperationException;

public class L2cpRange extends DefaultDynamicMBean
{

  private static final String ATTS_FROM = "From";
  private static final String ATTS_TO = "To";
  private static final String[] cvrt_atts = {ATTS_FROM, ATTS_TO};

  public L2cpRange(MBeanInfo info) 
  {
    super(info);
  }
  
  public Object getAttribute(String attribute) throws AttributeOperationException
  {
    AttributeList atts = getAttributes(new String[] {attribute});
    return atts.getValue(attribute);
  }
  
  public AttributeList getAttributes(String[] attributes)
  {
    AttributeList rc = super.getAttributes(attributes);
    convertOnRead(rc);
    return rc;
  }

  public void setAttribute(Attribute attribute) throws MBeanException, OperationException
  {
    AttributeList lst = new AttributeList();
    lst.add(attribute);
    setAttributes(lst);
  }
  
  public AttributeList setAttributes(AttributeList attributes)
  throws MBeanException, OperationException
  {
    convertOnWrite(attributes);
    return super.setAttributes(attributes);
  }  

  /**
   * Only Integer values are wrapped; absent attributes and other types are left as they are.
   */
  private void convertOnRead(AttributeList rc)
  {
    for (int i=0; i < cvrt_atts.length; i++)
    {
      Object val = rc.getValue(cvrt_atts[i]);
      if (val != null && val instanceof Integer)
      {
        rc.set(cvrt_atts[i], new L2CPRangeMacAddress((Integer)val));
      }
    }    
  }  
  
  /**
   * Changes the caller's list in place, replacing each L2CPRangeMacAddress with its getValue()
   * result; other values pass through unchanged.
   */
  private void convertOnWrite(AttributeList attributes)
  {
    for (int i=0; i < cvrt_atts.length; i++)
    {
      Object val = attributes.getValue(cvrt_atts[i]);
      if (val != null && val instanceof L2CPRangeMacAddress)
      {
        attributes.set(cvrt_atts[i], ((L2CPRangeMacAddress)val).getValue());
      }
    }
  }  
}
