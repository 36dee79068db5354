package no.dravivio.im.tplgy.link;

import no.dravivio.im.common.Constants;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

/**
 * Query attribute list for links. QueryType 64 is bit 0x40 (links only) with the free bit 0x800
 * unset.
 */
public class LinkQuery extends ConstraintControlledAttributeList {

    private String assertResult = "<assert not executed>";
    
    static final long serialVersionUID = -1772366098267259166L;
    
    public LinkQuery() {
        super();
        init();
    }

    /**
     * Create a new LinkQuery instance with the specified capacity.
     * 
     * @param cap
     *            capacity
     */
    public LinkQuery(int cap) {
        super(cap);
        init();
    }

    /**
     * Create a new LinkQuery instance with the content of the supplied
     * attribute list as initial content.
     * 
     * @param al
     *            the attributes to add to this attribute list.
     */
    public LinkQuery(AttributeList al) {
        super(al);
        init();
    }
    
    /**
     * Runs after the superclass constructor copies any supplied list, so QueryType ends up as 64
     * whatever that list held.
     */
    private void init() {
        set("QueryType", new Integer(Constants.TYPE_LINK));
    }
    
    /**
     * Interface assertion function; Ascertains the presence of either A_NE or
     * Z_NE attributes.
     * 
     * @return true if either of the required attributes are found.
     */
    public boolean assertData() {
        // Only the A and Z network elements are checked; ports and the trunk parent are optional.
        // Having either element is enough.
        boolean rc = false;
        if (null == this.getA_NE() && null == this.getZ_NE()) {
            assertResult = "Both A_NE and Z_NE is null!";
        } else {
            rc = true;
            assertResult = "OK";
        }
        return rc;
    }

    /**
     * Returns the Z_NE attribute.
     * 
     * @return the Z_NE attribute if present, otherwise null.
     */
    public MOID getZ_NE() {
        // Stored under the attribute name "ZNe", not "Z_NE".
        return getMoid("ZNe");
    }

    /**
     * Sets the Z_NE attribute.
     * 
     * @param ne
     *            the MOID to add as the Z_NE attribute value.
     */
    public void setZ_NE(MOID ne) {
        this.set("ZNe", ne);
    }

    /**
     * Returns the A_NE attribute.
     * 
     * @return the A_NE attribute if present, otherwise null.
     */
    public MOID getA_NE() {
        // Stored under the attribute name "ANe", not "A_NE".
        return getMoid("ANe");
    }

    /**
     * Sets the A_NE attribute.
     * 
     * @param ne
     *            the MOID to add as the ANE attribute value.
     */
    public void setA_NE(MOID ne) {
        this.set("ANe", ne);
    }

    /**
     * Sets the APort attribute.
     * 
     * @param port
     *            the MOID to add as the APort attribute value.
     */
    public void setAPort(MOID port) {
        this.set("APort", port);

    }

    /**
     * Returns the APort attribute.
     * 
     * @return the APort attribute if present, otherwise null.
     */
    public MOID getAPort() {
        return getMoid("APort");
    }
    
    /**
     * Returns the ZPort attribute.
     * 
     * @return the ZPort attribute if present, otherwise null.
     */
    public MOID getZPort() {
        return getMoid("ZPort");
    }    

    /**
     * Sets the ZPort attribute.
     * 
     * @param port
     *            the MOID to add as the ZPort attribute value.
     */
    public void setZPort(MOID port) {
        this.set("ZPort", port);
    }

    /**
     * Returns "<assert not executed>" until assertData has run.
     */
    public String getStatus() {
        return assertResult;
    }

    public void setTrunkParent(MOID m) {
        this.set("TrunkParent", m);
    }

    public MOID getTrunkParent() {
        return getMoid("TrunkParent");
    }
    
}
