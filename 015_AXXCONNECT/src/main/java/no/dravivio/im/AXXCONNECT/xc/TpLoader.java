/*
 * Builds termination point loaders for this equipment. createLoader maps a TP type number to a
 * table name part and a layer; for example, type 4 gives "Tu12" on layer 1. It then builds the
 * loader on the "axxConnectSdhLayer" prefix. Both constructors swap in the local WAN port table
 * names. The full constructor also sets the CTP count OID for some types, plus a general
 * change-count OID and a per-layer one.
 */
package no.dravivio.im.AXXCONNECT.xc;

public class TpLoader
    extends no.dravivio.im.AXXEDGE.xc.TpLoader {

  private static String myPrefix = "axxConnectSdhLayer";

  protected TpLoader() {
    super();
    wanPortTable = "axxConnectWanPortEntry";
    wanPortIfIndex = "axxConnectWanPortIfIndex";
    wanxPortTable = "axxConnectWanXPortEntry";
  }

  protected TpLoader(String prefix, String type, int layer, int tptype) {
    super(prefix, type, layer, tptype);
    wanPortTable = "axxConnectWanPortEntry";
    wanPortIfIndex = "axxConnectWanPortIfIndex";
    wanxPortTable = "axxConnectWanXPortEntry";

    switch (tptype) {
      case 0:
      case 2:
      case 3:
      case 4:
      case 5:
      case 7:
        // For example, type 2 with type "Tu3" gives "axxConnectSdhLayerTu3CtpTotal". Types 1 and 8
        // keep whatever value super set.
        ctpCountOid = prefix + type + "CtpTotal";
        break;
      default:
        break;
    }

    slotXcChangeCountOid = "axxConnectSdhXcChangeCount";
    // layer indexes the inherited layerString, and createLoader passes values from 1 to 4. For
    // layer 3, the OID is "axxConnectSdhXcChangeCount" followed by layerString[3].
    String layerType = layerString[layer];
    slotPortXcChangeCountOid = "axxConnectSdhXcChangeCount" + layerType;
  }

  /**
   * Type 6, or any other type not listed, throws IllegalArgumentException. Layer 3 covers types 0
   * and 1, layer 2 types 2 and 3, layer 1 types 4 and 5, and layer 4 types 7 and 8.
   */
  public static no.dravivio.im.AXXEDGE.xc.TpLoader createLoader(int tptype) {
    TpLoader result = null;
    switch (tptype) {
      case 0:
        result = new TpLoader(myPrefix, "Au4", 3, tptype);
        break;
      case 1:
        result = new TpLoader(myPrefix, "Vc4", 3, tptype);
        break;
      case 2:
        result = new TpLoader(myPrefix, "Tu3", 2, tptype);
        break;
      case 3:
        result = new TpLoader(myPrefix, "Vc3", 2, tptype);
        break;
      case 4:
        result = new TpLoader(myPrefix, "Tu12", 1, tptype);
        break;
      case 5:
        result = new TpLoader(myPrefix, "Vc12", 1, tptype);
        break;
      case 7:
        result = new TpLoader(myPrefix, "Au44c", 4, tptype);
        break;
      case 8:
        result = new TpLoader(myPrefix, "Vc44c", 4, tptype);
        break;
      default:
        throw new IllegalArgumentException("Unkonwn tp type " + tptype);
    }
    return result;
  }
}
