/*
 * Presents a slot's module type and QinQ setting as enumerations, and falls back to a
 * not-available enum when they cannot be read. Both getters read ModuleType from the resource.
 * getQinQ reads the QinQ attribute only when ShelfUtil reports a QinQ module, and it chooses the
 * enum set by module type.
 */
package no.dravivio.im.AXXEDGE.bridge;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.AXXEDGE.slot.ShelfUtil;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class QinQ extends DefaultDynamicMBean
{
	private static final String ATTR_QINQ = "QinQ";
	private static final String ATTR_MODTYPE = "ModuleType";

	private static final String ENUM_NA = "NAEnum";
	private static final String ENUM_QINQ = "no.dravivio.im.AXXEDGE.bridge.QinQ:QinQ";
	private static final String ENUM_2xGE = "no.dravivio.im.AXXEDGE.bridge.QinQ:QinQ2xGE";
	private static final String ENUM_MODTYPE =  "no.dravivio.im.AXXEDGE.slot.Slot:ExpectedModule";


	public QinQ(MBeanInfo info)
	{
		super (info);
	}

	public AxxEnum getModuleType()
	{
		Integer modType = (Integer)resource.getAttribute(moid, ATTR_MODTYPE);
		if(modType != null)
		{
			// Module type 1 is reported as 0 in the ExpectedModule enum, and other values pass
			// through unchanged.
			if(modType.intValue() == 1)
				modType = new Integer (0);

			return new AxxEnum(modType.intValue(), ENUM_MODTYPE, getContainerId());
		}
		else
		{
			return new AxxEnum(ENUM_NA,getContainerId());
		}
	}

	public AxxEnum getQinQ()
	{
		Integer modType = (Integer)resource.getAttribute(moid, ATTR_MODTYPE);
        if(modType != null && ShelfUtil.isQinQModule(modType))
        {
            Integer qinq;
            // Here a failed remote read is swallowed and the NA enum follows, while the branch for
            // type 8 lets the exception propagate.
            if(modType.intValue() != 8)
            {
                try
                {
                    qinq = (Integer)resource.getAttribute(moid, ATTR_QINQ, true);
                    if(qinq != null)
                        return new AxxEnum(qinq.intValue(),ENUM_QINQ, getContainerId());
                }
                catch (RemoteException re)
                {
                    // ignored, falls back to NA
                }
            }
            else
            {
                // module type 8 uses the 2xGE enum
                qinq = (Integer)resource.getAttribute(moid, ATTR_QINQ, true);
                if(qinq != null)
                    return new AxxEnum(qinq.intValue(),ENUM_2xGE, getContainerId());
            }
        }
		// This is reached when the module type is null or not a QinQ module, or when the QinQ read
		// yields no value.
		return new AxxEnum(ENUM_NA,getContainerId());
	}
}
