/*
 * Management interface for a device's physical inventory: a bank-switch operation, license name
 * and version, and table references to contained hardware and software.
 */
package no.dravivio.im.AXXEDGE.device;

import no.dravivio.mgt.Mo;
import no.dravivio.mgt.TableRef;

/**
 * Interface for DevicePhysicalInventory
 * 
 */
public interface DevicePhysicalInventoryMBean extends Mo {

  /** METHOD DECLARATIONS **/
  public void switchBank();

  /** ATTRIBUTES-GETTERS **/
  public String getLicenseName();

  public Integer getLicenseVersion();

  /** MOList-GETTERS (Containment) **/
  public TableRef getHardware();

  public TableRef getSoftware();

}
