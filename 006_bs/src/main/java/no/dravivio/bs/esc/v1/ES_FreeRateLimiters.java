package no.dravivio.bs.esc.v1;

import no.dravivio.mgt.MOID;

/**
 * Per-UNI count of free rate limiters, fetched from ethServ the first time it is asked for.
 */
public class ES_FreeRateLimiters extends UNIContextAttributeImpl {

    private MOID ethServ = null;
    /**
     * Construct a new management object context attribute managing attributes in a per uni basis.
     * <p/>
     * Missing values are resolved on demand through the given service object.
     *
     * @param ethServ  the object invoked to resolve the value for a uni
     * @param attName  the attribute name
     * @param objClass the managed object class name
     * @param origVal  the default value of this attribute
     */
    public ES_FreeRateLimiters(MOID ethServ, String attName, String objClass, Object origVal) {
        super(attName, objClass, origVal);
        this.ethServ = ethServ;
    }

    public Object getValue(Object unikey) {
        Object rc = super.getValue(unikey);
        // A null value triggers a remote lookup and a second read of the stored value.
        if(rc == null) {
            ensureLoaded((MOID)unikey);
            rc = super.getValue(unikey);
        }
        return rc;
    }
    
    private void ensureLoaded(MOID uni) {
        if (uni != null) {
            try{
                Object[] args = new Object[]{uni};
                String[] sigs = new String[]{uni.getClass().getName()};
                // The signature is built from the runtime class name of uni.
                Integer rc = (Integer) getManagementServer().invoke(ethServ, "resolveFreeRateLimiters", args, sigs);
                super.setValue(uni, rc);           
            } catch (Exception ex) {}  
        } 
    }    
}
