/*
 * Exposes ClearStatistics as an action attribute. Reads always return value 0 of the clear enum,
 * and only a written value of 1 is forwarded to the resource.
 */
package no.dravivio.im.AXXEDGE.rosi;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

public class TunnelStatistics extends DefaultDynamicMBean {

    private final static String ATTR_CLEAR = "ClearStatistics";
	private final static String ENUM_CLEAR = "OSI_TUNNEL_STATISTICS_CLEAR";

    public TunnelStatistics(MBeanInfo info) {
        super(info);
    }
    
	public AxxEnum getClearStatistics() {
		return new AxxEnum(0,ENUM_CLEAR);
	}

	public void setClearStatistics(AxxEnum val) {
		if (val.value() == 1) {
			Integer ival = new Integer(val.value());
			resource.setAttribute(moid, ATTR_CLEAR, ival);
		}
	}
}
