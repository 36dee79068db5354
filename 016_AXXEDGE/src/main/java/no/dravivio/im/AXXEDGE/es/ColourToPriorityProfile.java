package no.dravivio.im.AXXEDGE.es;

import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

/**
 *
 * ColourToPriorityProfile
 *
 * @see    DefaultDynamicMBean
 */
public class ColourToPriorityProfile  extends DefaultDynamicMBean
{
    /**
     * Constructor.
     * @param info The descriptor.
     */
    public ColourToPriorityProfile(MBeanInfo info)
    {
        // Adds no behaviour; all attribute handling is inherited from DefaultDynamicMBean.
        super(info);
    }
}
