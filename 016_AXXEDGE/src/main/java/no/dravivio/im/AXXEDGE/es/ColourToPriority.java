package no.dravivio.im.AXXEDGE.es;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOIDUtil;

/**
 *  ColourToPriority
 *  puts a dummy defined enumeration for the RED case
 *  unless we are capable of supporting the red entry
 */
public class ColourToPriority extends DefaultDynamicMBean
{
    protected static final String ATT_PRIORITY = "Pri";
    protected static final String ENUM_NA = "NAEnum";
    protected static final int RED = 3;

    /**
     * Constructor
     * @param info MBeanInfo
     */
    public ColourToPriority(MBeanInfo info)
    {
        super(info);
    }

    /**
     * @see no.dravivio.mgt.DefaultDynamicMBean#getAttribute(java.lang.String)
     */
    public Object getAttribute(String attribute) throws AttributeOperationException
    {
        AttributeList l = getAttributes(new String[] { attribute });
        return l.getValue(attribute);
    }

    /**
     * @see no.dravivio.mgt.DefaultDynamicMBean#getAttributes(java.lang.String[])
     */
    public AttributeList getAttributes(String[] attributes)
    {
        AttributeList l = super.getAttributes(attributes);
        Attribute priority = l.getAttribute(ATT_PRIORITY);
        // Rows without a Pri attribute pass through unchanged, and so does every row when red
        // admission is supported.
        if (priority != null && !supportsRedAdmission())
        {
            // The index at position 2 of this MOID is compared with RED; only that row gets the
            // NAEnum placeholder instead of its stored priority.
            int cid = MOIDUtil.parseIntIndexAt(this.moid, 2);
            if (cid == RED)
            {
                l.set(ATT_PRIORITY, new AxxEnum(ENUM_NA, getContainerId()));
            }
        }
        return l;
    }

    /**
     * @return  whether to support the priority assignment for red traffic or not.
     */
    protected boolean supportsRedAdmission()
    {
        // Subclasses return true to keep the stored priority for red rows.
        return false;
    }
}
