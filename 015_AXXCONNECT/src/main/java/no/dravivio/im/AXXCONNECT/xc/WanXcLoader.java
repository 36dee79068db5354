/*
 * Points the inherited WAN cross-connect loader at this product's object names. The constructor
 * picks by layer, from parallel arrays, the per-layer change-counter name, the six WAN VC column
 * names and the table entry name, and stores them in inherited fields after the parent constructor
 * has run.
 */
package no.dravivio.im.AXXCONNECT.xc;

public class WanXcLoader extends no.dravivio.im.AXXEDGE.xc.WanXcLoader {
    protected static String my_prefix = "axxConnectSdhXc";

    private static String SCC_OID = "axxConnectSdhXcChangeCount";

    /**
     * Indexed directly by layer. Index 0 is a placeholder so that layers 1 to 4 land on their own
     * entries; for example, layer 2 gives the Tu3Vc3 counter.
     */
    private static String[] SPCC_OID = {
        "dummy",
        "axxConnectSdhXcChangeCountTu12Vc12",
        "axxConnectSdhXcChangeCountTu3Vc3",
        "axxConnectSdhXcChangeCountAu4Vc4",
        "axxConnectSdhXcChangeCountAu44cVc44c"
    };

    /**
     * Uses the same layer indexing as SPCC_OID, and each row lists its six columns in the same
     * order: slot, port, CBKLM, WAN channel, within-cap upstream and receive sequence number.
     */
    private static String[][] VC_COLS_ARRAY = {
        new String[0],
        new String[] {
            "axxConnectWanVc12SlotNumber",
            "axxConnectWanVc12PortNumber",
            "axxConnectWanVc12CBKLM",
            "axxConnectWanVc12WanChannel",
            "axxConnectWanVc12WithinCapUpstream",
            "axxConnectWanVc12RxSeqNumber"
        },
        new String[] {
            "axxConnectWanVc3SlotNumber",
            "axxConnectWanVc3PortNumber",
            "axxConnectWanVc3CBKLM",
            "axxConnectWanVc3WanChannel",
            "axxConnectWanVc3WithinCapUpstream",
            "axxConnectWanVc3RxSeqNumber"
        },
        new String[] {
            "axxConnectWanVc4SlotNumber",
            "axxConnectWanVc4PortNumber",
            "axxConnectWanVc4CBKLM",
            "axxConnectWanVc4WanChannel",
            "axxConnectWanVc4WithinCapUpstream",
            "axxConnectWanVc4RxSeqNumber"
        },
        new String[] {
            "axxConnectWanVc44cSlotNumber",
            "axxConnectWanVc44cPortNumber",
            "axxConnectWanVc44cCBKLM",
            "axxConnectWanVc44cWanChannel",
            "axxConnectWanVc44cWithinCapUpstream",
            "axxConnectWanVc44cRxSeqNumber"
        }
    };

    private static String[] VC_TABLE_ARRAY = {
        "dummy",
        "axxConnectWanVc12Entry",
        "axxConnectWanVc3Entry",
        "axxConnectWanVc4Entry",
        "axxConnectWanVc44cEntry"
    };


    /**
     * A layer outside 0 to 4 throws ArrayIndexOutOfBoundsException. The assignments run after
     * super returns, so they replace any values the parent constructor left in these fields.
     */
    public WanXcLoader(String prefix, String type, int layer) {
        super(my_prefix, type, layer);
        slotCountCounterOid     = SCC_OID;
        slotPortCountCounterOid = SPCC_OID[layer];
        VC_COLS                 = VC_COLS_ARRAY[layer];
        VC_TABLE_OID            = VC_TABLE_ARRAY[layer];
    }
}
