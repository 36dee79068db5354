package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.MBeanInfo;

public class DCXC extends AbstractXC
{
	/**
	 * Static fields are initialised before any instance initialiser runs, so sncp starts as the
	 * shared nullRef, not null.
	 */
	private AttRef sncp = nullRef;
	private static AttRef nullRef = new AttRef();
	
	
    /**
     * Constructs an MBean with the specified managed object info.
     *
     * @param info the managed object info of this MBean.
     */
    public DCXC(MBeanInfo info)
    {
        super(info);
    }

}
