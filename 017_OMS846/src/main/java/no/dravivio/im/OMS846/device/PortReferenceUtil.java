package no.dravivio.im.OMS846.device;

import no.dravivio.mgt.MBeanContext;

/**
 * Finds and returns the reference name for a port
 */
public class PortReferenceUtil
    extends no.dravivio.im.AXXEDGE.device.PortReferenceUtil {

  /**
   * Resolve the purpose of the DCCs and management channels for the NE
   * @param ifn the interface number
   * @param context - context used for SNMP-requests
   * @return the resolved reference name
   */
  protected String resolveDccUsage( int ifn, MBeanContext context) {
    String ref = "NA";
    // Interfaces start at 1002 with four per slot. For example, 1003 gives slot 1, port 1, "DCC-M
    // (1/1)", and 1006 gives "DCC-R (2/1)".
    int remaind = ifn - 1002;
    int slot = remaind/4 + 1;
    int port;
    // Slot 1 packs two interfaces per port, so even offsets are DCC-R and odd are DCC-M.
    if (slot == 1) {
        port = (remaind%4)/2 + 1;
    } else {
        port = remaind%4 + 1;
    }
    boolean isSdh = (slot == 1 || slot == 2);
    if (slot == 1) {
      ref = ((remaind%2 == 0) ? "DCC-R (" : "DCC-M (") // even numbers are DCC-R
             + "" + slot + "/" + port + ")";
    } else if (isSdh) {
      ref = "DCC-R (" + slot + "/" + port + ")";
    } else if (ifn == 1014) {
      ref = "ECC";
    } else {
      ref = "L1CC, 192kbps (" + slot + "/" + port + ")";
    }
    return ref;
  }
}
