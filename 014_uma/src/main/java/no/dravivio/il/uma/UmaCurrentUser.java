/*
 * Represents the user logged in on the network element's current session, as a UmaUser whose data
 * is read through the UmaClient for the resource's id. Password changes go through setAttributes,
 * either as a direct Password value or as an old, new and confirm triple. The password getters
 * only ever return a mask.
 */
package no.dravivio.il.uma;

import java.io.IOException;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

public class UmaCurrentUser extends UmaUser implements UmaCurrentUserMBean {

	public UmaCurrentUser() {
		super(null);
	}
	
	public UmaCurrentUser(MBeanInfo info) {
		super(info);
	}

	public Boolean getTrapsEnabled() {
		try {
			// Any failure reading the live user, not only an I/O one, falls back to the value held
			// by UmaUser.
			return new Boolean( loadUser().getTrapsEnabled() );
		} catch (Exception ioe) {
			return super.getTrapsEnabled();
		} 
	}
	
	@Override
	public void setOldPassword(String pw)
	{
		oldPassword = pw;
	}

	@Override
	public void setNewPassword(String pw)
	{
		newPassword = pw;
	}

	@Override
	public void setConfirmPassword(String pw)
	{
		confPassword = pw;
	}

	/**
	 * All three password getters return the fixed mask, so stored passwords are never read back.
	 */
	public String getOldPassword()
	{
		return passwordString;
	}
	
	public String getNewPassword()
	{
		return passwordString;
	}
	
	public String getConfirmPassword()
	{
		return passwordString;
	}
	
	public void resourceSetAttributes(MOID moid, AttributeList atts) {
	}
	
	@Override
	public AttributeList setAttributes(AttributeList attr) {
		AttributeList retval = new AttributeList();
		// TrapsEnabled is applied before any password handling, so it takes effect even when the
		// password part returns early.
		Boolean tEnabled = (Boolean)attr.getValue("TrapsEnabled");
		if (tEnabled != null) super.setTrapsEnabled(tEnabled);
		String password = (String)attr.getValue("Password");
		if (password != null)
		{
			setPassword(password);
			// A direct Password wins: the old, new and confirm attributes are then ignored.
			return retval;
		}
		
		// These overwrite whatever the setters stored, with null when an attribute is absent.
		oldPassword = (String)attr.getValue("OldPassword");
		newPassword = (String)attr.getValue("NewPassword");
		confPassword = (String)attr.getValue("ConfirmPassword");	
		
		// A missing or empty part of the triple returns without contacting the element.
		if (oldPassword == null || oldPassword.length() == 0) return retval;
		if (newPassword == null || newPassword.length() == 0) return retval;
		if (confPassword == null || confPassword.length() == 0) return retval;
		
		
		String ipAddress = getId().getResourceId().getId();
		UmaClient uc = UmaClient.getClient(ipAddress);
		try {
			uc.changePassword(oldPassword,newPassword,confPassword);
		} catch (IOException ie)
		{
			throw new RemoteException("Unable to change password for '" + uc.getUsername() + "'.\nMessage: " + ie.getMessage(),ie);
		}
		
		return retval;
	}

	public void setPassword(String pw) {
		String ipAddress = getId().getResourceId().getId();
		UmaClient uc = UmaClient.getClient(ipAddress);
		try {
			uc.changePassword(pw);
		} catch (IOException ie)
		{
			throw new RemoteException("Unable to change password for '" + uc.getUsername() + "'.\nMessage: " + ie.getMessage(),ie);
		}
	}

	@Override
	protected UmaClient.User loadUser() throws IOException {
		String ipAddress = getId().getResourceId().getId();
		UmaClient uc = UmaClient.getClient(ipAddress);
		// Looks up the user whose id owns the client's current session.
		return uc.getUser(uc.getCurrentSession().getUserId());
	}
	
	public static final String passwordString = "********";
	
	private String oldPassword = "";
	private String newPassword = "";
	private String confPassword = "";

}
