/*
 * Declares a VC-4 channel with exactly the behaviour of WANVCChannel.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.mgt.MBeanInfo;

public class WANVC4Channel extends WANVCChannel
{
	public WANVC4Channel(MBeanInfo info)
	{
		super(info);
	}
}
