/*
 * Supplies this product's OID prefixes for the WAN, LAN, WanX and LanX port ifIndex columns to the
 * inherited row-create strategy; each prefix ends with a dot.
 */
package no.dravivio.im.AXXCONNECT.bridge;

public class VLANPortRowCreateStrategy extends no.dravivio.im.AXXEDGE.bridge.VLANPortRowCreateStrategy {

   protected String getWanPortIfIndexOid() {
      return "axxConnectWanPortIfIndex.";
   }

   protected String getLanPortIfIndexOid() {
      return "axxConnectEthPortIfIndex.";
   }

   protected String getWanXPortIfIndexOid() {
      return "axxConnectWanXPortIfIndex.";
   }
   protected String getLanXPortIfIndexOid() {
      return "axxConnectEthLanXPortIfIndex.";
   }
}
