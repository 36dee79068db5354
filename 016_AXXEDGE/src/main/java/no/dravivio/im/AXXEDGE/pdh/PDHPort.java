/*
 * Managed object for a PDH port whose T0 sync usage depends on its port type, which is read once
 * from the resource and then cached.
 */
package no.dravivio.im.AXXEDGE.pdh;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOIDUtil;

public class PDHPort extends DefaultDynamicMBean
{
	private static final String ATTR_T0SYNCUSAGE   = "T0SyncUsage";
	private static final String ATTR_PORTTYPE      = "PortType";

	private static final String ENUM_NA            = "NAEnum";
	private static final String ENUM_SYNC          = "SyncUsage";

	/**
	 * Stays null until getT0SyncUsage first runs, and is read again on each call while the
	 * resource keeps returning null.
	 */
	private Integer portType = null;

	public PDHPort(MBeanInfo info)
	{
		super(info);
	}

	public Integer getSlotNumber()
	{
		// The slot number is parsed from the object id index at position 1.
		return MOIDUtil.parseIntIndexAt(moid, 1);
	}

	public AxxEnum getT0SyncUsage()
	{
		if (portType == null)
		{
			portType = (Integer)resource.getAttribute(moid, ATTR_PORTTYPE);
		}

		AxxEnum t0SyncUsage = null;

		// A missing port type or type 5 yields the NAEnum value; any other type reports the
		// T0SyncUsage attribute as a SyncUsage enum.
		if (portType == null || portType.intValue() == 5)
		{
			t0SyncUsage = new AxxEnum(ENUM_NA, getContainerId());
		}
		else
		{
			Integer ival = (Integer)resource.getAttribute(moid, ATTR_T0SYNCUSAGE);
			t0SyncUsage = new AxxEnum(ival.intValue(), ENUM_SYNC, getContainerId());
		}

		return t0SyncUsage;
	}
}
