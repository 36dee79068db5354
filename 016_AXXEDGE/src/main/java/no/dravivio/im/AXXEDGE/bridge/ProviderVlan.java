package no.dravivio.im.AXXEDGE.bridge;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttributesOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;

public class ProviderVlan extends DefaultDynamicMBean
{
	private static final String LANX_CLASS="no.dravivio.im.AXXEDGE.ethernet.LANX";
	private static final String LANX_BOID="lanx:";
	
	public ProviderVlan(MBeanInfo info)
	{
		super (info);
	}

	public MOID getPort()
	{
		// the port index is used as the LANX boid's index
		String index = MOIDUtil.getIndexPart(moid);
		// Example: index 3 gives the LANX object "lanx:3" on the same resource.
		return new MOID (LANX_CLASS, LANX_BOID+index, moid.getResourceId());
	}

	/**
	 * Enables or disables provider tags on this port. Enabling is
	 * refused if the port is already used as UNI.
	 *  
	 * @param val <code>AxxEnum</code> for enabling (1) or disabling the
	 * use of provider tags on this port.
	 */
	public void setProviderTags(AxxEnum val)
	{
		// Only enabling (value 1) is checked; disabling is always written through.
		if(val.value()==1 && isUNI())
		{
			String msg = "Cannot enable provider tags since the port is allready used as UNI";
			throw new AttributesOperationException (msg);
		}
		defaultSetObject("ProviderTags", val);
	}
	
	public void setProtocolTunneling(AxxEnum val)
	{
		if(val.value()==1 && isUNI())
		{
			String msg = "Cannot enable protocol tunneling since the port is allready used as UNI";
			throw new AttributesOperationException (msg);
		}
		defaultSetObject("ProtocolTunneling", val);
	}

	/**
	 * A port counts as UNI only when ethernetservices is enabled and a UNI object with the same id
	 * returns a non-null UniName. A remote failure counts as not UNI.
	 */
	private boolean isUNI ()
	{
		boolean isUNI = false;
		if(resource.getFeatures(false).isEnabled("ethernetservices"))
		{
			MOID uni = new MOID("no.dravivio.im.AXXEDGE.es.UNI",moid.getObjectId().getId(), moid.getResourceId());
			try
			{
				Object test = resource.getAttribute(uni, "UniName");
				isUNI = (test==null) ? false : true;
			}
			catch (RemoteException re)
			{
				isUNI = false;
			}
		}
		return isUNI;
	}
}
