/*
 * Base for the WAN channels of a VC group, reading the channel's own attributes and the LCAS
 * status held as a bitmask on the owning group. The group MOID and the channel number are derived
 * once and cached per instance. Both the getter and the setter of LcasChannelStatus locate this
 * channel's bit through them.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.ByteArray;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class WANVCChannel extends DefaultDynamicMBean
{
	protected final String ATTR_LCAS_MODE       = "LcasOperationalMode";
	protected final String ATTR_LCAS_CH_STATUS  = "LcasChannelStatus";
    protected final String ATTR_CHANNEL         = "Channel";
    protected final String ATTR_RXSEQ           = "RxSeqNumber";

    protected final String ENUM_LCAS_CH_STATUS  = "no.dravivio.im.AXXEDGE.ethernet.LCAS:LcasChannelStatus";
    protected final String ENUM_NA              = "NAEnum";
    
    /**
     * Null until cachedVCGMoid first builds it.
     */
    protected MOID CACHED_VCG_MOID = null;
    protected Integer CACHED_CH_NUM = null;

	public WANVCChannel(MBeanInfo info)
	{
		super(info);
	}

	public AxxEnum getLcasChannelStatus()
	{
		Integer lcasMode = 
            (Integer)resource.getAttribute(cachedVCGMoid(), ATTR_LCAS_MODE );

        // Status is reported only when the group's LCAS mode is 1; otherwise NAEnum is returned.
        if (lcasMode != null && lcasMode.intValue() == 1)
        {
		    ByteArray lcasStatus = 
                (ByteArray)resource.getAttribute(cachedVCGMoid(), ATTR_LCAS_CH_STATUS );

            if (lcasStatus != null)
            {
                Integer channel = cachedChannelNumber();
                // Channel n sits in byte (n-1)/8 at bit (n-1)%8, lowest bit first; e.g. channel 10
                // is byte 1 with mask 2, so a byte value of 2 gives enabled 1.
                int lcasValue = lcasStatus.byteValue()[(channel.intValue()-1)/8];

                // Java bytes are signed; adding 256 maps them to 0..255.
                if (lcasValue < 0)
                    lcasValue = 256 + lcasValue;

                int[] orValues = { 1, 2, 4, 8, 16, 32, 64, 128 };

                int enabled = ((lcasValue & orValues[(channel.intValue()-1)%8]) 
                              == orValues[(channel.intValue()-1)%8])?1:0;

                return new AxxEnum( enabled, ENUM_LCAS_CH_STATUS, getContainerId());
            }
        }

		return new AxxEnum(ENUM_NA, getContainerId());
	}

    public void setLcasChannelStatus(AxxEnum newStatus)
    {
        ByteArray lcasStatus = 
            (ByteArray)resource.getAttribute(cachedVCGMoid(), ATTR_LCAS_CH_STATUS );

        Integer channel = cachedChannelNumber();
        
        // The group has no channel status to change, as the getter reports with NAEnum.
        if (lcasStatus == null)
            return;

        // A value of 1 sets the channel; any other value clears it.
        boolean enabled = (newStatus.value() == 1);

        lcasStatus.set(channel.intValue()-1, enabled);

        // The whole group mask is written back, so the other channels' bits are sent as they were
        // read.
        resource.setAttribute(cachedVCGMoid(),ATTR_LCAS_CH_STATUS, lcasStatus);
    }

    protected MOID cachedVCGMoid()
    {
        if (CACHED_VCG_MOID  == null)
        {
            String index = moid.getObjectId().getId();
            // Takes the text after the colon up to the second dot, e.g.
            // "vc12Channel:3.1.1.1.1.1.1" gives "3.1" and thus "vcgroup:3.1"; the id needs at
            // least two dots after the colon.
            index = index.substring(index.indexOf(":")+1, index.indexOf(".",index.indexOf(".")+1));
            
            CACHED_VCG_MOID = new MOID(VCGroup.class.getName(), "vcgroup:"+index, moid.getResourceId());
        }
        
        return CACHED_VCG_MOID;
    }

    protected Integer cachedChannelNumber()
    {
        if(CACHED_CH_NUM == null)
        {
            // A null read is not cached, so the next call tries again.
            CACHED_CH_NUM = (Integer)resource.getAttribute(moid, ATTR_CHANNEL);
        }

        return CACHED_CH_NUM;
    }

    public Integer getRxSeqNumber()
    {
        // Not cached; read from the device on every call.
        return (Integer)resource.getAttribute(moid, ATTR_RXSEQ);
    }


}
