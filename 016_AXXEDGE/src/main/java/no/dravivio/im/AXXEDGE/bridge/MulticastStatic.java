/*
 * Exposes a VLAN id that is parsed once from the managed object's id and then cached.
 */
package no.dravivio.im.AXXEDGE.bridge;

import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class MulticastStatic extends DefaultDynamicMBean
{
	private Integer vlanId = null;
	
	public MulticastStatic(MBeanInfo info)
	{
		super(info);
	}
	
	public Integer getVlanId()
	{
		if (vlanId == null)
		{
			String oid = moid.getObjectId().toString();
			// The text between the first colon and the first dot is taken, so "x:12.3" gives 12.
			vlanId = new Integer(oid.substring(oid.indexOf(":") + 1, oid.indexOf(".")));
		}
		return vlanId;
	}

}
