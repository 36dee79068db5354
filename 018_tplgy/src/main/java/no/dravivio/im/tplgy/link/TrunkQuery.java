package no.dravivio.im.tplgy.link;

import no.dravivio.im.common.Constants;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * Utility for building query-objects.
 * 
 */
public class TrunkQuery extends ConstraintControlledAttributeList {

    /**
     * Fixed so that serialized query objects stay compatible.
     */
    static final long serialVersionUID = -8319850911229339581L;

    /**
     * Reported by getStatus until assertData has been called.
     */
    private String assertResult = "<assert not executed>";
    
    /**
     * Constructor for an empty query.
     */
    public TrunkQuery() {
        // Every constructor ends with init, so QueryType 32 is set after any list passed to super.
        init();
    }
    /**
     * Constructor with initial capacity.
     */
    public TrunkQuery(int cap ) {
        super(cap);
        init();
    }
    /**
     * Constructor with initial AttributeList.
     */
    public TrunkQuery( AttributeList al ) {
        super(al);
        init();
    }

    private void init() {
        set("QueryType", new Integer(Constants.TYPE_TRUNK));
    }
    /**
     * Test contents of this structure for a correct query.
     */
    public boolean assertData() {
        boolean rc = false;
        // A query is valid if at least one end NE is set. Id is not checked.
        if(null == getA_NE() && null == getZ_NE()) {
            assertResult = "Neither A_NE or Z_NE not set";
        } else {
            rc = true;
            assertResult = "OK";
        }
        return rc;
    }
    
    /**
     * Get latest result from assertData().
     */
    public String getStatus() {
        // Reflects only the most recent assertData call.
        return assertResult;
    }
    
    /**
     * Return the A-end NetworkElement limiting the query.
     * @return
     */
    public MOID getA_NE() {
        return getMoid("ANe");
    }

    public void setA_NE(MOID ne) {
        setMoid("ANe", ne);
    }
    
    private void setMoid(String name, MOID ne) {
        set(name, ne);
    }

    /**
     * Return the Z-end NetworkElement limiting the query.
     * @return
     */
    public MOID getZ_NE() {
        return getMoid("ZNe");
    }

    public void setZ_NE(MOID ne) {
        setMoid("ZNe", ne);
    }
    /**
     * Set Id.
     * @param trunkMoid
     */
    public void setId(MOID trunkMoid) {
        setMoid("Id", trunkMoid);
    }

}
