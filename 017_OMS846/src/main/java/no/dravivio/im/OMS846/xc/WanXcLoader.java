/*
 * Sets up the shared WAN cross-connect loader with this node's OIDs: static tables indexed by SDH
 * layer supply the per-layer change counter, VC column list and VC table, and the constructor
 * picks the entries for its layer.
 */
package no.dravivio.im.OMS846.xc;

/**
 * The WanXcLoader reads WAN crossconnects from the agent.
 *
 */


public class WanXcLoader
    extends no.dravivio.im.AXXEDGE.xc.WanXcLoader
{
    protected static String my_prefix = "oms846SdhXc";
    private static String SCC_OID = "oms846SdhXcChangeCount";
    /**
     * Indexed by layer 1 to 4, with entry 0 as a placeholder; the same holds for the two tables
     * below.
     */
    private static String[] SPCC_OID =
                    {"dummy" ,
                    "oms846SdhXcChangeCountTu12Vc12" ,
                    "oms846SdhXcChangeCountTu3Vc3" ,
                    "oms846SdhXcChangeCountAu4Vc4" ,
                    "oms846SdhXcChangeCountAu44cVc44c" };
    /**
     * Every layer's list names six columns in one order: SlotNumber, PortNumber, CBKLM,
     * WanChannel, WithinCapUpstream, RxSeqNumber.
     */
    private static String[][] VC_COLS_ARRAY =
                    {new String[]{} ,
                    new String[]{"oms846WanVc12SlotNumber" ,
                            "oms846WanVc12PortNumber" ,
                            "oms846WanVc12CBKLM" ,
                            "oms846WanVc12WanChannel" ,
                            "oms846WanVc12WithinCapUpstream" ,
                            "oms846WanVc12RxSeqNumber"} ,
                    new String[]{"oms846WanVc3SlotNumber" ,
                            "oms846WanVc3PortNumber" ,
                            "oms846WanVc3CBKLM" ,
                            "oms846WanVc3WanChannel" ,
                            "oms846WanVc3WithinCapUpstream" ,
                            "oms846WanVc3RxSeqNumber"} ,
                    new String[]{"oms846WanVc4SlotNumber" ,
                            "oms846WanVc4PortNumber" ,
                            "oms846WanVc4CBKLM" ,
                            "oms846WanVc4WanChannel" ,
                            "oms846WanVc4WithinCapUpstream" ,
                            "oms846WanVc4RxSeqNumber"} ,
                    new String[]{"oms846WanVc44cSlotNumber" ,
                            "oms846WanVc44cPortNumber" ,
                            "oms846WanVc44cCBKLM" ,
                            "oms846WanVc44cWanChannel" ,
                            "oms846WanVc44cWithinCapUpstream" ,
                            "oms846WanVc44cRxSeqNumber"}
                    };
    private static String[] VC_TABLE_ARRAY =
                    {"dummy" ,
                    "oms846WanVc12Entry" ,
                    "oms846WanVc3Entry" ,
                    "oms846WanVc4Entry" ,
                    "oms846WanVc44cEntry"};

   /**
    * Creates a WAN xc loader of the given layer <code>layer</code>.<br>
    * The OMS846 prefix is always used; <code>prefix</code> is ignored.
    *
    * @param prefix The agent specific prefix for MIB 2 oids (ignored)
    * @param type The agent specific sdh type oids
    * @param layer The sdh layer of the loader
    */


    public WanXcLoader(String prefix, String type, int layer)
    {
        super(my_prefix, type, layer);

        // The slot change counter is the same for every layer.
        slotCountCounterOid = SCC_OID;

        // layer must be 1 to 4 to get real names: 0 yields the placeholders, and anything outside
        // 0 to 4 throws ArrayIndexOutOfBoundsException. For layer 2 this gives
        // oms846SdhXcChangeCountTu3Vc3, the oms846WanVc3 columns and oms846WanVc3Entry.
        slotPortCountCounterOid = SPCC_OID[ layer];
        VC_COLS = VC_COLS_ARRAY[ layer];
        VC_TABLE_OID = VC_TABLE_ARRAY[ layer];

    }

}
