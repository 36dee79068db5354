/*
 * Handles the CLI password change of a device. The three password attributes always read back as a
 * mask. A set request is checked locally, tagged with the UMA client's user name and passed to the
 * device.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.il.uma.UmaClient;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.OperationException;

public class CLI extends DefaultDynamicMBean {
	
	public static final String passwordString = "********";
	private String umaUserName = "";
	
	public CLI(MBeanInfo minfo) {
		super(minfo);
	}
	
	public String getCLIPassword() {
		return passwordString;
	}
	
	/**
	 * The UMA client is looked up by this bean's resource id, and its user name is also kept in
	 * umaUserName.
	 */
	public String getUserName(){
		String ipAddress= this.getId().getResourceId().getId();
		UmaClient uc = UmaClient.getClient(ipAddress);
		umaUserName= uc.getUsername();
		return umaUserName;
	}

	public String getNewPassword() {
		return passwordString;
	}

	public String getConfirmPassword() {
		return passwordString;
	}
	
	@Override
	public AttributeList setAttributes(AttributeList attrs) {
	  
		MOID CLIMoid = this.getId();
		
		try {
			String oldPw = (String)attrs.getValue("CLIPassword");
			if (oldPw == null){
				throw new OperationException("Must enter old password to change it!");
			}
			
			String newPw = (String)attrs.getValue("NewPassword");
			String confPw = (String)attrs.getValue("ConfirmPassword");
			
			// The two new values are compared only when both are given. The check for missing
			// values needs both to be absent, so a single new value passes on.
			if (newPw != null && confPw != null)
			{
				if (! newPw.equals(confPw)){
					throw new OperationException("New password and confirm password are not equal!");
				}
			}
			
			if (oldPw != null && newPw == null && confPw == null){
				throw new OperationException("Missing new password and confirm password!");
			}
			
			// The user name of this NE's UMA client, read by getUserName for this change.
			Attribute attr = new Attribute("UserName",getUserName());
			attrs.add(attr);
			
			resourceSetAttributes(CLIMoid,attrs);
			
		} catch (RemoteException re) {
			// A RemoteException from the device is rethrown with a message about the old password
			// and length, keeping the cause.
			throw new RemoteException("Wrong password or new password not between 6 - 12 characters long.\n\n" + re.getMessage(),re);
		}
		return attrs;	
	  }
	
}
