/*
 * Wraps a dynamic MBean so that callers see UseDefaultMapping as a Boolean while the layer below
 * sees an Integer. Reads turn 1 into true and anything else into false, and writes turn true into
 * 1 and false into 2. The single-attribute get and set go through the list forms, so the
 * conversion runs on every path. On writes, a DefaultServiceId enum whose value is 0 forces
 * UseDefaultMapping to 2.
 */
package no.dravivio.im.AXXEDGE.es;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.OperationException;

/**
 * Converts the UseDefaultMapping attribute between its boolean and integer forms
 */
public class CeVlanIdToEVCSettings extends DefaultDynamicMBean
{
    private static final String ATTS_USE_DEFAULT = "UseDefaultMapping";
    private static final String ATTS_DEFAULT_SID = "DefaultServiceId";

    /**
     * Constructor
     * @param info MBeanInfo
     */
    public CeVlanIdToEVCSettings(MBeanInfo info)
    {
        super(info);
    }

    /**
     * @see no.dravivio.mgt.DefaultDynamicMBean#getAttribute(java.lang.String)
     */
    public Object getAttribute(String attribute) throws AttributeOperationException {
        AttributeList allAtts = getAttributes(new String[] {attribute});
        return allAtts.getValue(attribute);
    }

    /**
     * @see no.dravivio.mgt.DefaultDynamicMBean#getAttributes(java.lang.String[])
     */
    public AttributeList getAttributes(String[] attributes) {
        AttributeList rc = super.getAttributes(attributes);
        readConvert_UseDefault(rc);
        return rc;
    }

    /**
     * @see no.dravivio.mgt.DefaultDynamicMBean#setAttribute(no.dravivio.mgt.Attribute)
     */
    public void setAttribute(Attribute attribute) throws MBeanException, OperationException
    {
        AttributeList list = new AttributeList();
        list.add(attribute);
        setAttributes(list);
    }

    /**
     * @see no.dravivio.mgt.DefaultDynamicMBean#setAttributes(no.dravivio.mgt.AttributeList)
     */
    public AttributeList setAttributes(AttributeList attributes) throws MBeanException, OperationException
    {
        // The Boolean-to-Integer step must run first, because writeConvert_ServiceId casts
        // UseDefaultMapping to Integer and would throw ClassCastException on a Boolean still in
        // the list.
        writeConvert_UseDefault(attributes);
        writeConvert_ServiceId(attributes);
        return super.setAttributes(attributes);
    }

    private void readConvert_UseDefault(AttributeList rc)
    {
        Object test_value = rc.getValue(ATTS_USE_DEFAULT);
        if (test_value instanceof Integer)
        {
            // Only exactly 1 maps to true; 2, 0 or any other integer reads as false.
            Boolean converted = ((Integer)test_value).intValue() == 1 ? Boolean.TRUE : Boolean.FALSE;
            rc.set(ATTS_USE_DEFAULT, converted);
        }
    }

    private void writeConvert_UseDefault(AttributeList rc)
    {
        Object test_value = rc.getValue(ATTS_USE_DEFAULT);
        if (test_value instanceof Boolean)
        {
            Integer converted = ((Boolean)test_value).booleanValue() ? new Integer(1) : new Integer(2);
            rc.set(ATTS_USE_DEFAULT, converted);
        }
    }

    private void writeConvert_ServiceId(AttributeList rc)
    {
        AxxEnum srv_id = (AxxEnum)rc.getValue(ATTS_DEFAULT_SID);
        // A null DefaultServiceId leaves the list alone. With value 0, e.g.
        // {UseDefaultMapping=true, DefaultServiceId=0}, the 1 from the earlier conversion is
        // replaced by 2, so the caller's true is written as false.
        if (srv_id != null && srv_id.value() == 0)
        {
            Integer use_val = (Integer)rc.getValue(ATTS_USE_DEFAULT);
            if (use_val == null || use_val.intValue() != 2)
            {
                rc.set(ATTS_USE_DEFAULT, new Integer(2));
            }
        }
    }
}
