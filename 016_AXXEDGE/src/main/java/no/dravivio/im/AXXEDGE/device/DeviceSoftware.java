package no.dravivio.im.AXXEDGE.device;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.AXXEDGE.sw.Software;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOIDUtil;

/**
 * Software mbean for equipment of type Device.
 */
public class DeviceSoftware extends Software {

  /** constructor, takes MBeanInfo as argument **/
  public DeviceSoftware(MBeanInfo info) {
    super(info);
  }

  /**
   * Only the device software and firmware types write a bank. The last argument picks which bank
   * attribute is written. Any other or missing SwType is ignored.
   */
  public void setAdminbank(AxxEnum value) {
    AxxEnum swType = (AxxEnum) getAttribute("SwType");
    if (swType != null) {
      if (swType.value() == ENUM_DEVICE_SOFTWARE) {
        // Set adminbank (index = 2)        
        switchBank(0, value, 2);
      } else if (swType.value() == ENUM_DEVICE_FIRMWARE) {
        // Set devadminbank (index = 3)
        switchBank(0, value, 3);
      }
    }
  }

  /**
   * The row with index NR_INDEX has no bank of its own, so it gets an NA enum instead of a
   * resource read.
   */
  public AxxEnum getAdminbank() {
    if (getLocalIndex() != NR_INDEX) {
      return (AxxEnum) defaultGetObject("Adminbank");
    } else {
      return new AxxEnum(ENUM_NA, getContainerId());
    }
  }

  public AxxEnum getOperBank() {
    if (getLocalIndex() != NR_INDEX) {
      return (AxxEnum) defaultGetObject("OperBank");
    } else {
      return new AxxEnum(ENUM_NA, getContainerId());
    }
  }

  private int ENUM_DEVICE_SOFTWARE = 1;
  private int ENUM_DEVICE_FIRMWARE = 2;
  private int NR_INDEX = 3;
  private static final String ENUM_NA = "NAEnum";
  private int index = -1;

  /**
   * The index part of the moid is parsed once and cached, and -1 means not parsed yet. A
   * non-numeric index throws NumberFormatException on every call.
   */
  private int getLocalIndex() {
    if (index == -1) {
      String s = MOIDUtil.getIndexPart(moid);
      index = Integer.parseInt(s);
    }
    return index;
  }

  public String getBank1ics() {
    String originalBankICS = (String) defaultGetObject("Bank1ics");
    return removeUnprintableChars(originalBankICS);
  }

  public String getBank2ics() {
    String originalBankICS = (String) defaultGetObject("Bank2ics");
    return removeUnprintableChars(originalBankICS);
  }

  /**
   * Removes unprintable characters from a string.
   * @param originalString the string to remove the unprintable chars from
   * @return the string without unprintable chars
   */
  private String removeUnprintableChars(String originalString) {
    return originalString.replaceAll("[^\\p{Print}\\p{Space}]+", "");
  }
}
