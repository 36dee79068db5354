/*
 * Sets this node's agent table names for point-to-point and WAN cross-connect entries at three
 * layers in the shared synch loader.
 */
package no.dravivio.im.OMS846.xc;

public class XcSynchLoader extends no.dravivio.im.AXXEDGE.xc.XcSynchLoader {
    public XcSynchLoader() {
        TU12VC12_PP_ENTRY = "oms846SdhXcTu12Vc12PpEntry";
        TU3VC3_PP_ENTRY  = "oms846SdhXcTu3Vc3PpEntry";
        AU4VC4_PP_ENTRY  = "oms846SdhXcAu4Vc4PpEntry";

        TU12VC12_WAN_ENTRY = "oms846SdhXcTu12Vc12WanEntry";
        AU4VC4_WAN_ENTRY = "oms846SdhXcAu4Vc4WanEntry";
        TU3VC3_WAN_ENTRY = "oms846SdhXcTu3Vc3WanEntry";

        // The WAN-up names, and the WAN-down names below, reuse the point-to-point table names of
        // the same layer.
        TU12VC12_WANUP_ENTRY = "oms846SdhXcTu12Vc12PpEntry";
        AU4VC4_WANUP_ENTRY = "oms846SdhXcAu4Vc4PpEntry";
        TU3VC3_WANUP_ENTRY = "oms846SdhXcTu3Vc3PpEntry";

        TU12VC12_WANDOWN_ENTRY = "oms846SdhXcTu12Vc12PpEntry";
        AU4VC4_WANDOWN_ENTRY = "oms846SdhXcAu4Vc4PpEntry";
        TU3VC3_WANDOWN_ENTRY = "oms846SdhXcTu3Vc3PpEntry";
   }
}
