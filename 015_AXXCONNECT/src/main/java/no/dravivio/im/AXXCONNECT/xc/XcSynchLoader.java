/*
 * Sets the inherited table entry names to this product's names at construction.
 */
package no.dravivio.im.AXXCONNECT.xc;

public class XcSynchLoader extends 
    no.dravivio.im.AXXEDGE.xc.XcSynchLoader {

    public XcSynchLoader() {
        TU12VC12_PP_ENTRY = "axxConnectSdhXcTu12Vc12PpEntry";
        TU3VC3_PP_ENTRY = "axxConnectSdhXcTu3Vc3PpEntry";
        AU4VC4_PP_ENTRY = "axxConnectSdhXcAu4Vc4PpEntry";
        TU12VC12_WAN_ENTRY = "axxConnectSdhXcTu12Vc12WanEntry";
        AU4VC4_WAN_ENTRY =  "axxConnectSdhXcAu4Vc4WanEntry";
        TU3VC3_WAN_ENTRY = "axxConnectSdhXcTu3Vc3WanEntry";
        // The WAN upstream and downstream entries reuse the point-to-point entry of the same VC
        // size; for example, Tu12Vc12 up and down both use the Tu12Vc12 Pp entry.
        TU12VC12_WANUP_ENTRY = "axxConnectSdhXcTu12Vc12PpEntry"; 
        AU4VC4_WANUP_ENTRY = "axxConnectSdhXcAu4Vc4PpEntry";
        TU3VC3_WANUP_ENTRY = "axxConnectSdhXcTu3Vc3PpEntry";
        TU12VC12_WANDOWN_ENTRY = "axxConnectSdhXcTu12Vc12PpEntry"; 
        AU4VC4_WANDOWN_ENTRY = "axxConnectSdhXcAu4Vc4PpEntry";
        TU3VC3_WANDOWN_ENTRY = "axxConnectSdhXcTu3Vc3PpEntry";
	}
}
