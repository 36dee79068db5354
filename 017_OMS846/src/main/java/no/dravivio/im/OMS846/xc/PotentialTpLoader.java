/*
 * Gives the shared potential-TP loader this node's agent table and column names for AUG-1, TUG-3
 * and MSP protection rows, and turns off AUG-4 structuring.
 */
package no.dravivio.im.OMS846.xc;

import no.dravivio.common.feature.FeatureList;

public class PotentialTpLoader extends no.dravivio.im.AXXEDGE.xc.PotentialTpLoader {
    public PotentialTpLoader() {
        AUG1_TABLE = "oms846SdhLayerAugEntry";
        TUG3_TABLE = "oms846SdhLayerTug3Entry";
        MSP_TABLE = "oms846SdhProtMspEntry";
        AUG1_COLS = new String[] { "oms846SdhLayerAugSlotNumber",
                        "oms846SdhLayerAugPortNumber",
                        "oms846SdhLayerAugCBKLM",
                        "oms846SdhLayerAugStructure" };
        // Same four-part order as the AUG-1 columns: slot, port, CBKLM, structure.
        TUG3_COLS = new String[] { "oms846SdhLayerTug3SlotNumber",
                        "oms846SdhLayerTug3PortNumber",
                        "oms846SdhLayerTug3CBKLM",
                        "oms846SdhLayerTug3Structure" };
        MSP_COLS = new String[] { "oms846SdhProtMspProtectionSlotNumber",
                        "oms846SdhProtMspProtectionPortNumber" };
    }

    /**
     * Returns false without reading features.
     */
    protected boolean supportsAug4Structuring(FeatureList features) { return false; }
}
