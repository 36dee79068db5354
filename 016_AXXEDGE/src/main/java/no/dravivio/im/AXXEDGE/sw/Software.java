/*
 * Wraps a software managed bean. It reports the running software version from whichever bank is
 * operational, and asks the device's software-download object on the same resource to switch
 * banks. Both methods read this bean's attributes; switchBank also writes to that second object
 * through the shared resource handle.
 */
package no.dravivio.im.AXXEDGE.sw;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.AXXEDGE.device.SWDownload;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.AttributeOperationException;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;

/**
 * Software mbean
 */

public class Software extends DefaultDynamicMBean {


  /**
   * Constructor
   */
  public Software(MBeanInfo info) {
    super(info);
  }

	public static final String ATTR_SW_TYPE = "SwType";
	public static final String ATTR_ADMIN_BANK = "Adminbank";
	public static final String ATTR_OPER_BANK = "OperBank";
	public static final String ATTR_BANK1ICS = "Bank1ics";
	public static final String ATTR_BANK2ICS = "Bank2ics";

  private static final String SWDOWNLOAD_OID = "SwDownLoad.device";

  /**
   * Returns null when OperBank cannot be read; an operational bank value of 1 selects Bank1ics,
   * and any other value, such as 2, selects Bank2ics.
   */
  public String getSwVersion() {
    String retValue = null;
    AxxEnum bank = (AxxEnum) getAttribute(ATTR_OPER_BANK);
    if (bank != null) {
      int value = ((Integer) bank.getValue()).intValue();
      if (value == 1) {
         retValue = (String) getAttribute(ATTR_BANK1ICS);
      } else {
         retValue = (String) getAttribute(ATTR_BANK2ICS);
      }
    }
    return retValue;
  }

  public void switchBank(int destination, AxxEnum adminBank, int fileType) {
    AxxEnum oldBank =
      (AxxEnum) getAttribute(ATTR_ADMIN_BANK);
    if (oldBank != null) {
      int oldBankValue = oldBank.value();
      // Nothing is sent to the device when the requested admin bank already equals the stored one.
      if (oldBankValue != adminBank.value()) {
        MOID swMoid = new MOID(SWDownload.class.getName(), SWDOWNLOAD_OID, resource.getRID());
        // The current file name is read before the batch below blanks it, so it can be written
        // back once the download has been started.
        String oldFileName = (String) resource.getAttribute(swMoid, "SwdlFileName");
        AttributeList attrList = new AttributeList();
        attrList.add(new Attribute("FileType", new Integer(fileType)));
        attrList.add(new Attribute("SwdlFileName", ""));
        attrList.add(new Attribute("Destination", new Integer(destination)));
        attrList.add(new Attribute("SwitchBank", new Integer(1)));
        attrList.add(new Attribute("RestartStatus", new Integer(1)));
        resource.setAttributes(swMoid, attrList);
        // StartSwdl is written in its own call after the batch, so the file type, destination and
        // switch flags are already in place when the start is requested.
        resource.setAttribute(swMoid, "StartSwdl", new Integer(1));
        if (oldFileName != null) {
          resource.setAttribute(swMoid, "SwdlFileName", oldFileName);
        }
      }
    } else {
      // An unreadable admin bank aborts the switch with an exception naming this bean's moid and
      // the attribute.
      throw new AttributeOperationException(moid, ATTR_ADMIN_BANK, "Colud not read old value from the equipment");
    }
  }

}
