package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.common.config.ContId;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanAttributeInfo;
import no.dravivio.mgt.MBeanInfo;

import org.apache.commons.collections.Closure;

/**
 * Replaces integer values of enum attributes with AxxEnum values.
 */
public class CreateEnumClosure implements Closure
{

    private final MBeanInfo info;
    private final ContId cid;

    /**
     * Sets the enum info for this instance
     * @param info the mbeaninfo of the managed resource
     * @param cid the container id used for the created enums
     */
    public CreateEnumClosure(MBeanInfo info, ContId cid)
    {

        super();
        this.info = info;
        this.cid  = cid;
    }

    /**
     * Converts the integer enum attributes of the given list.
     *
     * @param arg the next attribute list to handle
     */
    public void execute(Object arg)
    {

        // Changes the list in place. Only attributes declared as AxxEnum whose value is still an
        // Integer are converted. Unknown names and values already converted are left as they are,
        // so a second run changes nothing.
        AttributeList lst = (AttributeList)arg;
        for (int i = 0; i < lst.size(); i++)
        {
            Attribute next = lst.getAttribute(i);
            MBeanAttributeInfo attInfo = info.getAttribute(next.getName());
            if (attInfo != null)
            {
                if (AxxEnum.class.getName().equals(attInfo.getType()) && (next.getValue() instanceof Integer))
                {
                    AxxEnum val = new AxxEnum(((Integer)next.getValue()).intValue(), attInfo.getConstraintId(), cid);
                    lst.set(next.getName(), val);
                }
            }
        }
    }
}
