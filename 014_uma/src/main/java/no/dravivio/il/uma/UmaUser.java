/*
 * Represents one user account on a resource as a dynamic MBean. onCreate loads the user once
 * through UmaClient, keyed by the resource id and by this MBean's object id as user name, and the
 * username, category and traps getters read that cached copy. Setters push changes straight to the
 * resource, while every password getter returns a fixed mask. setAttributes applies TrapsEnabled
 * first, then changes the password either with old, new and confirmation values or with a single
 * value, depending on the resource's equipment type.
 */
package no.dravivio.il.uma;

import java.io.IOException;

import no.dravivio.common.Env;
import no.dravivio.common.config.ContId;
import no.dravivio.common.msg.RemoteException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.IMLookup;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.ManagementServer;

public class UmaUser extends DefaultDynamicMBean implements UmaUserMBean
{
  /**
   * Mask returned by all four password getters and used for the password column in the user table.
   */
  public final static String passwordString = "********";

  private String oldPassword = "";
  private String newPassword = "";
  private String confPassword = "";
  private UmaClient.User user;

  public UmaUser(MBeanInfo info)
  {
    super(info);
  }

  public UmaUser()
  {
    this(null);
  }

  /**
   * Creates the user and all internal components.
   * 
   * @see no.dravivio.mgt.Mo#onCreate
   */
  public void onCreate()
  {
    super.onCreate();

    try
    {
      // The user is cached here once, so getUsername, getCategory and getTrapsEnabled need
      // onCreate to have run and do not see later changes on the resource.
      user = loadUser();
    }
    catch (IOException e)
    {
      throw new RemoteException("Exception loading user: " + e.getMessage(), e);
    }
  }

  /**
   * Returns the <code>UmaCategory</code> of the user.
   * 
   * @see no.dravivio.il.uma.UmaUserMBean#getCategory()
   */
  public AxxEnum getCategory()
  {

    // Wraps the numeric category in an "UmaCategory" enum resolved for the resource's equipment
    // type.
    return new AxxEnum(user.getCategory(),"UmaCategory",
                       new ContId(this.resource.getEquipmentType()));
  }
  
  public Boolean getTrapsEnabled()
  {
    return new Boolean(this.user.getTrapsEnabled());
  }
  
  public void setTrapsEnabled(Boolean te)
  {
    String ipAddress = getId().getResourceId().getId();
    UmaClient uc = UmaClient.getClient(ipAddress);
    try
    {
      // Only the resource is updated; the cached user keeps the value loaded at creation.
      uc.changeTrapsEnabled(getUsername(), te);
    }
    catch (IOException ie)
    {
      throw new RemoteException(
        "Unable to toggle traps enabled for '" +
        getUsername() + "'.\nMessage: " + ie.getMessage(),ie);
    }
  }

  /**
   * @see no.dravivio.il.uma.UmaUserMBean#getUsername()
   */
  public String getUsername()
  {
    return user.getId();
  }

  /**
   * @see no.dravivio.il.uma.UmaUserMBean#getPassword()
   */
  public String getPassword()
  {
    return passwordString;
  }

  public String getOldPassword(){return passwordString;}

  public String getNewPassword(){return passwordString;}

  public String getConfirmPassword(){return passwordString;}
  
  public void setOldPassword(String pw)
  {
      this.oldPassword=pw;
  }
  
  public void setNewPassword(String pw)
  {
      this.newPassword=pw;
  }
  
  public void setConfirmPassword(String pw)
  {
      this.confPassword=pw;
  }
  
  /**
   * @see no.dravivio.il.uma.UmaUserMBean#setPassword(java.lang.String)
   */
  public void setPassword(String pw)
  {
    String ipAddress = getId().getResourceId().getId();
    UmaClient uc = UmaClient.getClient(ipAddress);
    try
    {
      uc.changePassword(getUsername(), pw);
    }
    catch (IOException ie)
    {
      throw new RemoteException(
        "Unable to change password for '" +
        getUsername() + "'.\nMessage: " + ie.getMessage(),ie);
    }
  }

  private void setPassword(AttributeList l)
  {
    // Used for extended types: the resource gets the old, new and confirmation values together in
    // one call.
    String oldPw = (String) l.getValue("OldPassword");
    String newPw = (String) l.getValue("NewPassword");
    String confPw = (String) l.getValue("ConfirmPassword");

    String ipAddress = getId().getResourceId().getId();
    UmaClient uc = UmaClient.getClient(ipAddress);
    try
    {
      uc.changePassword(getUsername(), oldPw,newPw, confPw);
    }
    catch (IOException ie)
    {
      throw new RemoteException(
        "Unable to change password for '" +
        getUsername() + "'.\nMessage: " + ie.getMessage(),ie);
    }

  }

  /**
   * Retrieves the <code>User</code> of this MBean.
   * 
   * @return the <code>User</code> object.
   */
  protected UmaClient.User getUser()
  {
    return this.user;
  }

  /**
   * Loads the <code>User</code> that this MBean represents.
   * 
   * @throws IOException If anything goes wrong
   * @return the <code>User</code> that this MBean represents.
   */
  protected UmaClient.User loadUser() throws IOException
  {
    // This MBean's object id is the user name and its resource id selects the client.
    String userName = getId().getObjectId().getId();
    String ipAddress = getId().getResourceId().getId();

    return UmaClient.getClient(ipAddress).getUser(userName);
  }
  
  private boolean isExtendedUMAType(){
    ManagementServer mgr = IMLookup.getMS();
    String neType = mgr.getEquipmentType(moid.getResourceId());
    Env e = Env.getInstance().getEnv("NeVersionsExtendedUMA");
    // A type counts as extended when the "NeVersionsExtendedUMA" environment has any entry for the
    // resource's equipment type.
    return e.getString(neType)!=null ? true:false;
  }

  /* (non-Javadoc)
   * @see no.dravivio.mgt.DefaultMo#setAttributes(no.dravivio.mgt.AttributeList)
   */
  public AttributeList setAttributes(AttributeList l)
  {
      AttributeList attrlist = new AttributeList();
      Boolean trapEnable = (Boolean)l.getValue("TrapsEnabled");
      if(trapEnable!=null){
        setTrapsEnabled(trapEnable);
        // A list holding only TrapsEnabled stops here; when other attributes are present, the
        // password path below still runs.
        if(l.size()==1)
          return attrlist;
      }
      if(isExtendedUMAType()){
        setPassword(l);
      }else{
        String pw = (String)l.getValue("Password");
        setPassword(pw);
      }
      // The returned list is always empty.
      return attrlist;
  }
}
