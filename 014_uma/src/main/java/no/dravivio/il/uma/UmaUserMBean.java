package no.dravivio.il.uma;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.Mo;

/**
 * MBean for the Uma-user.
 */
public interface UmaUserMBean extends Mo {


  /**
   * Returns the username of the user.
   * 
   * @return the username of the user.
   */
  public String getUsername();

  /**
   * Returns the password of the user.
   * 
   * @return the password of the user.
   */
  public String getPassword();

  /**
   * Sets the password of the user.
   * 
   * @param pw the password of the user.
   */
  public void setPassword(String pw);

  /**
   * Returns the category (access level) of the user.
   * 
   * @return the category (access level) of the user.
   */
  public AxxEnum getCategory();
  
  /**
   * Returns whether traps are enabled for the user.
   * @return whether traps are enabled for the user.
   */
  public Boolean getTrapsEnabled();
  
  /**
   * Sets whether traps are enabled for the user.
   * @param te whether traps are enabled for the user.
   */
  public void setTrapsEnabled(Boolean te);
}
