/*
 * Exposes a VC group managed object whose concatenation setting is stored as three values: a
 * Concatenation mode (1 or 2), a VcatType, and the operational mode of the linked LCAS object. It
 * presents these as one enumeration code: 11 to 13 for VCAT, 20 for AXX concatenation, and 21 to
 * 23 for a single VC without concatenation. setConcatenation splits a code back into attribute
 * writes, then queries this group's children. The VCAT, LCAS and GFP getters return an empty
 * reference when the mode hides that object. getAttributes reads the mode once and caches it in
 * shared fields, so the getters it triggers reuse that value.
 */
package no.dravivio.im.AXXEDGE.ethernet;

import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.AttRef;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

public class VCGroup extends DefaultDynamicMBean {

    /**
     * Added to VcatType in VCAT mode, so types 1 to 3 give codes 11 to 13.
     */
    private static final int CONCATENATION_OFFSET = 10;
    /**
     * Base code: AXX concatenation reports this value alone, and single-VC mode adds VcatType to
     * it, giving 21 to 23.
     */
    private static final int SINGLE_VC_NO_CONCATENATION_OFFSET = 20;
    /**
     * Value that CAT_MODE is reset to whenever getAttributes finishes.
     */
    private static final Integer DEF_CAT = new Integer(1);

    protected static final String ATTR_CAT_MODE = "Concatenation";
    private static final String ATTR_CAT_TYPE = "VcatType";
    private static final String ATTR_ADMCAPUP = "AdminCapacityUpstream";
    private static final String ATTR_ADMCAPDOWN = "AdminCapacityDownstream";
    private static final String ATTR_ADMINCAP = "AdminCapacity";

    private static final String ATTR_GFP = "GFP";
    private static final String ATTR_LCAS = "LCAS";
    private static final String ATTR_VCAT = "VCAT";

    private static final String ENUM_CAT_FE_155E = "no.dravivio.im.AXX155E.ethernet.WANX:ConcatenationFE";

    private static final String FEATURE_155E = "axx155e";

    /**
     * Mode cached by getAttributes; the getters read it only while GA_CALLED is true.
     */
    private Integer CAT_MODE = null;

    /**
     * True only while super.getAttributes runs inside getAttributes, telling the getters to use
     * CAT_MODE instead of reading the resource again.
     */
    private boolean GA_CALLED = false;

    /**
     * Concatenation attribute values; only AXXCAT is compared by name, and mode 1 is tested as a
     * literal.
     */
    private static final int VCAT = 1;
    private static final int AXXCAT = 2;


    public VCGroup(MBeanInfo info) {
        super(info);
    }

    /**
     * Combines concatenation mode and VCAT type into a single enumeration value.
     */
    public AxxEnum getConcatenation() {
        Integer catMode = null;
        if (GA_CALLED) {
            catMode = CAT_MODE;
        }
        else {
            catMode = (Integer) resource.getAttribute(moid, ATTR_CAT_MODE);
        }

        // Starts at 20, which is what any mode other than 1 reports. Example: mode 1 with VcatType
        // 2 and LCAS mode 4 gives 20 + 2 = 22; the same with another LCAS mode gives 10 + 2 = 12.
        int value = SINGLE_VC_NO_CONCATENATION_OFFSET;
        if (catMode.intValue() == 1) {
            Integer catType = (Integer) resource.getAttribute(moid, ATTR_CAT_TYPE);
            if (this.isSingleVCNoVCAT()) {
                value = value + catType.intValue();
            }
            else {
                value = CONCATENATION_OFFSET + catType.intValue();
            }
        }
        // The enumeration class depends on the board kind; FE boards with the axx155e feature use
        // the 155E enumeration instead.
        if (isGE()) {
            return new AxxEnum(value, "no.dravivio.im.AXXEDGE.ethernet.WANX:ConcatenationGE", getContainerId());
        }
        else {
            if (resource.getFeatures(true).containsKey(FEATURE_155E)) {
                return new AxxEnum(value, ENUM_CAT_FE_155E, getContainerId());
            }
            return new AxxEnum(value, "no.dravivio.im.AXXEDGE.ethernet.WANX:ConcatenationFE", getContainerId());
        }
    }

    /**
     * Splits the enumeration value into concatenation mode and VCAT type.
     *
     * @param val
     */
    public void setConcatenation(AxxEnum val) {
        // Codes not listed change no attribute, but the query below still runs.
        switch (val.value()) {
            case 11:
            case 12:
            case 13: // VCAT
                int catVal = val.value() - CONCATENATION_OFFSET;
                enableVCATConcatenation(catVal);
                break;
            case 20: // Axx concatenation
                enableAXXConcatenation();
                break;
            case 21:
            case 22:
            case 23: // Single VC, no concatenation
                enableSingleVCNoVCATConcatenation(val.value() - SINGLE_VC_NO_CONCATENATION_OFFSET);
                break;
        }
        // Request reloading of structure of VcGroups.
        QueryPathElement paths[] = {
                new QueryPathElement(null, null, null, getId(), null),
                new AnyElement()
        };
        // The returned list is discarded; only the side effect of querying this group's children
        // matters here.
        resource.queryMBeans(new QueryPath(paths));
    }

    protected void enableVCATConcatenation(int catVal) {
        // VcatType is written before the mode; a failure is rethrown as a new EnvironmentException
        // carrying only the message, and no later attribute is written.
        try {
            resource.setAttribute(moid, ATTR_CAT_TYPE, new Integer(catVal));
        }
        catch (EnvironmentException e) {
            throw new EnvironmentException(e.getMessage());
        }
        resource.setAttribute(moid, ATTR_CAT_MODE, new Integer(1));

        // Both directional admin capacities are reset to 0 on every switch into VCAT mode.
        resource.setAttribute(moid, ATTR_ADMCAPUP, new Integer(0));
        resource.setAttribute(moid, ATTR_ADMCAPDOWN, new Integer(0));
        setLCASOpMode(1); // Normal
    }

    protected void enableAXXConcatenation() {
        // A failure to reset the LCAS mode is ignored, so the switch to mode 2 still happens.
        try {
            setLCASOpMode(1); // Normal
        }
        catch (EnvironmentException ee) {
        }
        resource.setAttribute(moid, ATTR_CAT_MODE, new Integer(2));

        resource.setAttribute(moid, ATTR_ADMINCAP, new Integer(0));
    }

    /**
     * Writes mode 1 just as VCAT mode does; the single-VC case is marked only by LCAS operational
     * mode 4, which isSingleVCNoVCAT checks.
     */
    protected void enableSingleVCNoVCATConcatenation(int catVal) {
        resource.setAttribute(moid, ATTR_CAT_MODE, new Integer(1));

        resource.setAttribute(moid, ATTR_ADMCAPUP, new Integer(0));
        resource.setAttribute(moid, ATTR_ADMCAPDOWN, new Integer(0));
        resource.setAttribute(moid, ATTR_CAT_TYPE, new Integer(catVal));
        setLCASOpMode(4); // Single VC, no concatenation.
    }

    /**
     * Writes LcasOperationalMode on the object that the LCAS attribute refers to, through the
     * management server rather than the resource; an MBeanException becomes an
     * EnvironmentException.
     */
    private void setLCASOpMode(int mode) {
        try {
            AttRef lcas = (AttRef) super.defaultGetObject(ATTR_LCAS);
            context.getManagementServer().setAttribute(lcas.getMoid(), new Attribute("LcasOperationalMode", new AxxEnum(mode)));
        }
        catch (MBeanException e) {
            throw new EnvironmentException("Unable to set LcasOperationalMode", e);
        }
    }

    /**
     * Depending on configured concatenation mode a pointer to the VCAT object
     * or a null pointer is returned.
     *
     * @return reference to VCAT MBean.
     */
    public AttRef getVCAT() {
        // Uses the mode cached by getAttributes when called from there; otherwise reads it from
        // the resource.
        Integer catMode = null;
        if (GA_CALLED) {
            catMode = CAT_MODE;
        }
        else {
            catMode = (Integer) resource.getAttribute(moid, ATTR_CAT_MODE);
        }
        if (catMode.intValue() == AXXCAT || this.isSingleVCNoVCAT()) {
            return new AttRef();
        }
        return (AttRef) super.defaultGetObject(ATTR_VCAT);
    }

    /**
     * Depending on configured concatenation mode a pointer to the LCAS object
     * or a null pointer is returned.
     *
     * @return reference to LCAS MBean.
     */
    public AttRef getLCAS() {
        Integer catMode = null;
        if (GA_CALLED) {
            catMode = CAT_MODE;
        }
        else {
            catMode = (Integer) resource.getAttribute(moid, ATTR_CAT_MODE);
        }
        if (catMode.intValue() == AXXCAT || this.isSingleVCNoVCAT()) {
            return new AttRef();
        }
        return (AttRef) super.defaultGetObject(ATTR_LCAS);
    }

    /**
     * Depending on configured concatenation mode a pointer to the GFP object
     * or a null pointer is returned.
     *
     * @return reference to GFP MBean.
     */
    public AttRef getGFP() {
        Integer catMode = null;
        if (GA_CALLED) {
            catMode = CAT_MODE;
        }
        else {
            catMode = (Integer) resource.getAttribute(moid, ATTR_CAT_MODE);
        }
        // Unlike getVCAT and getLCAS, single-VC mode still returns the GFP reference; only mode 2
        // hides it.
        if (catMode.intValue() == AXXCAT) {
            return new AttRef();
        }
        return (AttRef) super.defaultGetObject(ATTR_GFP);
    }

    @Override
    public synchronized AttributeList getAttributes(String[] attributes) {
        // A null read leaves CAT_MODE at its earlier value, which is DEF_CAT after any previous
        // call.
        Integer catMode = (Integer) resource.getAttribute(moid, ATTR_CAT_MODE);
        if (catMode != null) {
            CAT_MODE = catMode;
        }
        GA_CALLED = true;
        AttributeList retvalue = super.getAttributes(attributes);
        GA_CALLED = false;
        // Resetting here means a cached mode never outlives one call; synchronization keeps two
        // calls from sharing the flags.
        CAT_MODE = DEF_CAT;
        return retvalue;
    }

    // Find out if this is a GE or FE board.
    protected boolean isGE() {
        // Example: an id ending in ":3.2" gives index "3.2" and port 2, so GE. With no dot, the
        // whole index is the port, so "7" means FE.
        String oid = getId().getObjectId().getId();
        String index = oid.substring(oid.indexOf(":") + 1);
        int port = Integer.parseInt(index.substring(index.indexOf(".") + 1));
        return (port < 5);
    }

    /**
     * True only when the LCAS object's operational mode is 4; a failed read is rethrown as
     * EnvironmentException.
     */
    private boolean isSingleVCNoVCAT() {
        try {
            AttRef lcas = (AttRef) super.defaultGetObject(ATTR_LCAS);
            AxxEnum attr = (AxxEnum) context.getManagementServer().getAttribute(lcas.getMoid(), "LcasOperationalMode");
            if (attr.value() != 4) {
                return false;
            }
        }
        catch (MBeanException e) {
            throw new EnvironmentException("Unable to get attribute LcasOperationalMode", e);
        }
        return true;
    }

}
