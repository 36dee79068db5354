/*
 * Gives the shared TP loader this node's table and counter names: createLoader maps each TP type
 * code to a type name and layer, and the four-argument constructor derives the CTP total and
 * change-count OIDs from them.
 */
package no.dravivio.im.OMS846.xc;

/**
 * Loads cross-connect related tp's (those starting with 'oms846SdhLayer').
 *
 */
public class TpLoader extends no.dravivio.im.AXXEDGE.xc.TpLoader {
    private static String myPrefix = "oms846SdhLayer";
    
    protected TpLoader() {
        wanPortTable = "oms846WanPortEntry";
        wanPortIfIndex = "oms846WanPortIfIndex";
        wanxPortTable = "oms846WanXPortEntry";
    }

    protected TpLoader(String prefix, String type, int layer, int tptype) {
        super(prefix,type,layer,tptype);
        
        wanPortTable = "oms846WanPortEntry";
        wanPortIfIndex = "oms846WanPortIfIndex";
        wanxPortTable = "oms846WanXPortEntry";
        
        // TP types 1 and 8 skip this and keep whatever ctpCountOid the base constructor left; for
        // type 0 the OID is oms846SdhLayerAu4CtpTotal.
        switch(tptype) {
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
                ctpCountOid = prefix + type+"CtpTotal";
                break;
        }
        slotXcChangeCountOid = "oms846SdhXcChangeCount";
        // layer indexes the inherited layerString array, so it must lie within that array's
        // bounds.
        String layerType = layerString[layer];
        slotPortXcChangeCountOid = "oms846SdhXcChangeCount"+layerType;
    }

    public static no.dravivio.im.AXXEDGE.xc.TpLoader createLoader(int tptype) {
        TpLoader result = null;
        // Layers follow the same numbering as WanXcLoader: 1 for Tu12/Vc12, 2 for Tu3/Vc3, 3 for
        // Au4/Vc4 and 4 for Au44c/Vc44c; type 6 and any other unlisted value throw
        // IllegalArgumentException.
        switch(tptype) {
        case 0:
            result = new TpLoader(myPrefix, "Au4",3,tptype);
            break;
        case 1:
            result = new TpLoader(myPrefix,"Vc4",3,tptype);
            break;
        case 2:
            result = new TpLoader(myPrefix,"Tu3",2,tptype);
            break;
        case 3:
            result = new TpLoader(myPrefix,"Vc3",2,tptype);
            break;
        case 4:
            result = new TpLoader(myPrefix,"Tu12",1,tptype);
            break;
        case 5:
            result = new TpLoader(myPrefix,"Vc12",1,tptype);
            break;
        case 7:
            result = new TpLoader(myPrefix,"Au44c",4,tptype);
            break;
        case 8:
            result = new TpLoader(myPrefix,"Vc44c",4,tptype);
            break;
        default:
            throw new IllegalArgumentException("Unkonwn tp type "+tptype);
        }
        return result;
    }
}
