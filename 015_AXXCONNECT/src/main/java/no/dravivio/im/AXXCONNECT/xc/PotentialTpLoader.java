/*
 * Reuses the base potential TP loader, but its constructor swaps in this equipment's SNMP table
 * and column names. The AUG4, AUG and TUG3 layer tables each read slot, port, CBKLM and structure,
 * and the MSP protection table reads only the protection slot and port.
 */
package no.dravivio.im.AXXCONNECT.xc;

public class PotentialTpLoader extends no.dravivio.im.AXXEDGE.xc.PotentialTpLoader {

  public PotentialTpLoader() {
    super();
    
    // These assignments run after super(), so they replace whatever the parent constructor put in
    // these fields.
    AUG4_TABLE = "axxConnectSdhLayerAug4Entry";
    AUG1_TABLE = "axxConnectSdhLayerAugEntry";
    TUG3_TABLE = "axxConnectSdhLayerTug3Entry";
    MSP_TABLE = "axxConnectSdhProtMspEntry";

    AUG4_COLS = new String[] {
        "axxConnectSdhLayerAug4SlotNumber",
        "axxConnectSdhLayerAug4PortNumber",
        "axxConnectSdhLayerAug4CBKLM",
        "axxConnectSdhLayerAug4Structure"};

    AUG1_COLS = new String[] {
        "axxConnectSdhLayerAugSlotNumber",
        "axxConnectSdhLayerAugPortNumber",
        "axxConnectSdhLayerAugCBKLM",
        "axxConnectSdhLayerAugStructure"};

    TUG3_COLS = new String[] {
        "axxConnectSdhLayerTug3SlotNumber",
        "axxConnectSdhLayerTug3PortNumber",
        "axxConnectSdhLayerTug3CBKLM",
        "axxConnectSdhLayerTug3Structure"};

    MSP_COLS = new String[] {
        "axxConnectSdhProtMspProtectionSlotNumber",
        "axxConnectSdhProtMspProtectionPortNumber"};
  }
}
