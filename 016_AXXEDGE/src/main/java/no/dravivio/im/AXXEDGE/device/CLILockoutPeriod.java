/*
 * Sends the CLI lockout period directly to the device. min and max are not checked here; they only
 * appear in the message raised when the device rejects the value.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class CLILockoutPeriod extends DefaultDynamicMBean {
	
	private static Integer min = 20;
	private static Integer max = 1440;
	private static String attrName = "CLILockoutPeriod";
	
	public CLILockoutPeriod(MBeanInfo minfo){
		
		super(minfo);
		
	}
	
	public void setCLILockoutPeriod(Integer period){
		
		MOID CliPwMoId = this.getId();

		try {
			resourceSetAttribute(CliPwMoId, attrName, period);
		} catch (RemoteException re) {
			String msg = String.format("Unable to change CLILockoutPeriod. Is the period in the range %s to %s minutes ?", min.toString(), max.toString());
	        throw new RemoteException(msg,re);
		}
	}


}
