package no.dravivio.im.AXXEDGE.sdh.struct;

import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.MoModification;
import no.dravivio.im.common.struct.CommonAbstractStructurePoint;
import no.dravivio.im.common.struct.TUG3Point;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MOID;

import org.apache.log4j.Category;

public class TUG3StructurePoint extends CommonAbstractStructurePoint implements SDHStructureEntity, TUG3Point {

    static final long serialVersionUID = 2088110206895091145L;

    /**
     * Null means no slot is known; setSlot stores only positive values.
     */
    private Integer slot;

    private Integer port;

    private static Category cat = Category.getInstance("im.AXXEDGE.sdh.struct.TUG3StructurePoint");

    private static final String ATTR_STRUCTURE = "Structure";

    /**
     * Constraint id attached to every AxxEnum this class creates, and checked by interpretGoal.
     */
    private static final String ENUM_ID = "no.dravivio.im.AXXEDGE.sdh.TUG3:Structure";

    public static final int UNSTRUCTURED = 1;

    public static final int TU3_TO_CROSSCONNECT = 2;

    public static final int tu12_X_21 = 3;

    /**
     * The display hint once it is calculated.
     */
    private String displayHint = null;

    public TUG3StructurePoint() {
        // Default CBKLM "1.1.1.0.0".
        this(new CBKLM("1.1.1.0.0"));
    }

    public TUG3StructurePoint(CBKLM cbklm) {
        // A new point starts UNSTRUCTURED in state 'n'; initState and initValue are not set by
        // this constructor.
        this.struct = new AxxEnum(UNSTRUCTURED, getEnumId());
        this.state = 'n';
        setCbklm(cbklm);

        // Make sure necessary text id's are made available on object
        // creation.
        init();
    }

    /**
     * State 'u' marks an existing point; a null children list leaves the inherited list in place.
     */
    public TUG3StructurePoint(CBKLM cbklm, int structValue, List children) {
        setCbklm(cbklm);
        this.struct = new AxxEnum(structValue, getEnumId());
        this.state = 'u';

        init();

        if (null != children) {
            this.currentChildren = children;
        }
    }

    /**
     * This constructor alone sets initState and initValue, and it does not call init().
     */
    public TUG3StructurePoint(CBKLM cbklm, int structValue, char initState) {
        this.initState = initState;
        this.initValue = structValue;
        this.struct = new AxxEnum(structValue, getEnumId());

        this.state = initState;
        setCbklm(cbklm);
    }

    /**
     * @see no.dravivio.im.common.struct.CommonAbstractStructurePoint#getDisplayHint()
     */
    public String getDisplayHint() {
        if (displayHint == null) {
            // For example, slot 2, port 1 and CBKLM "1.1.1.0.0" give "tug3:2.1.1.1.1.0.0"; if
            // either of slot or port is missing, the result is "tug3:1.1.1.0.0". Calls to setSlot
            // or setPort after the first call here are not reflected until clear().
            displayHint = "tug3:" + ((null != port && null != slot) ? (slot + "." + port + ".") : "") + getCbklm().toString();
        }

        return displayHint;
    }

    /**
     * @see no.dravivio.im.common.struct.CommonAbstractStructurePoint#clear()
     */
    public void clear() {
        // The cache is dropped so that the next getDisplayHint rebuilds the hint from the current
        // slot, port and CBKLM.
        displayHint = null;
        super.clear();
    }

    /**
     * This implementation returns the creation command for the TUG-3 atm.
     */
    public List getApplyCommands(MOID entryPoint) {
        List rc = null;

        // This is the "Core" TUG-3 which supports TUG configuration.
        rc = makeTug3ApplyCommands(entryPoint, this);

        return rc;
    }

    /**
     * This method creates the MoModifications that update the structure of
     * the given TUG-3.
     * 
     * @param entryPoint
     *            the MOID the modification is addressed to
     * @param point
     *            the TUG-3 structure point
     * @return the list of modifications, possibly empty
     */
    private List makeTug3ApplyCommands(MOID entryPoint, TUG3StructurePoint point) {

        // The returned list holds at most one modification and is empty when nothing needs
        // sending.
        ArrayList rc = new ArrayList();

        AttributeList al = new AttributeList();

        MoModification tugMod = null;

        switch (point.getState()) {

            case 'c':

                if (cat.isDebugEnabled()) cat.debug("UPDATE : " + point.getDisplayHint());
                // A changed point always sends its current structure value.
                al.add(new Attribute(ATTR_STRUCTURE, point.struct));
                tugMod = new MoModification('s', al);
                break;

            case 'd':

                // TU3_TO_CROSSCONNECT only adds a debug line here; the modification built is the
                // same as for the other values.
                if (TU3_TO_CROSSCONNECT == point.getStructureValue().value()) {
                    if (cat.isDebugEnabled()) cat.debug("DEL XC: Relation: " + point.getDisplayHint());
                }

                if (cat.isDebugEnabled()) cat.debug("DELETE: " + point.getDisplayHint());

                // In other words ommitt DEL of a non-existing struct this is
                // "meaningless"
                if (initValue != TUG3StructurePoint.UNSTRUCTURED) {
                    // A deleted point is reset to UNSTRUCTURED, which only happens if its initial
                    // value was something else.
                    al.add(new Attribute(ATTR_STRUCTURE, new AxxEnum(TUG3StructurePoint.UNSTRUCTURED, getEnumId())));
                    tugMod = new MoModification('s', al);
                }

                break;

            case 'n':
                if (cat.isDebugEnabled()) cat.debug("ADD   : " + point.getDisplayHint());

                // In other words ommitt ADD of a "meaningless"
                // non-structuring
                if (point.struct.value() != TUG3StructurePoint.UNSTRUCTURED) {
                    // A new point is sent only if its structure is not UNSTRUCTURED.
                    al.add(new Attribute(ATTR_STRUCTURE, point.struct));
                    tugMod = new MoModification('s', al);
                }

                break;

            default:

                // Any other state, such as 'u', produces no modification, so the list comes back
                // empty.
                break;

        }

        // Did we make something useful ?
        if (null != tugMod) {
            // Use the given MOID as the modification's entry point
            tugMod.setMoid(entryPoint);
            rc.add(tugMod);
        }

        return rc;
    }

    /**
     * @see no.dravivio.im.common.struct.CommonAbstractStructurePoint#assimilate(no.dravivio.im.common.struct.CommonAbstractStructurePoint)
     */
    public void assimilate(CommonAbstractStructurePoint point) {
        if (point instanceof TUG3StructurePoint) {
            // The initial state and value are copied from the other point. An initial 'n' keeps
            // the point new, and an initial 'u' marks it changed, so it will send its current
            // value. Any other initial state leaves this point's state as it was.
            initState = ((TUG3StructurePoint) point).getInitState();
            initValue = ((TUG3StructurePoint) point).getInitValue();

            switch (initState) {
                case 'n':
                    setState('n');
                    break;
                case 'u':
                    setState('c');
                    break;
                default:
                    break;
            }
        }
        else {
            throw new RuntimeException(this.getClass().getName() + " cannot assimilate " + point.getClass().getName());
        }
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o) {
        // Two points are equal when their CBKLM strings and state characters match; slot, port and
        // structure value are not compared.
        boolean rc = false;

        if (o instanceof TUG3StructurePoint) {
            TUG3StructurePoint _tug = (TUG3StructurePoint) o;

            String thisCbklmStr = getCbklm().toString();
            String thatCbklmStr = _tug.getCbklm().toString();

            rc = thisCbklmStr.equals(thatCbklmStr);

            if (rc) {
                rc = state == _tug.state;
            }
        }

        return rc;
    }

    public void setPort(int port) {
        // Zero or a negative port clears the value; a display hint that is already cached is not
        // rebuilt.
        if (0 < port) {
            this.port = new Integer(port);
        }
        else {
            this.port = null;
        }
    }

    public void setSlot(int slot) {
        if (0 < slot) {
            this.slot = new Integer(slot);
        }
        else {
            this.slot = null;
        }
    }

    public String getMoidClass() {
        return "no.dravivio.im.AXXEDGE.sdh.TUG3";
    }

    protected AxxEnum getValueInStructure(int goal) {
        AxxEnum rc = null;

        // Maps each of the three goal values to an enum, and any other goal throws
        // IllegalArgumentException.
        switch (goal) {

            case UNSTRUCTURED:
                rc = new AxxEnum(UNSTRUCTURED, getEnumId());
                break;

            case TU3_TO_CROSSCONNECT:
                rc = new AxxEnum(TU3_TO_CROSSCONNECT, getEnumId());
                break;

            case tu12_X_21:
                rc = new AxxEnum(tu12_X_21, getEnumId());
                break;

            default:
                throw new IllegalArgumentException("Not applicable to TUG3: " + goal);
        }

        return rc;
    }

    protected int interpretGoal(AxxEnum targetStruct) {
        // If the constraint id belongs to another enum, the raw value is returned unchanged.
        int rc = targetStruct.value();

        if (getEnumId().equals(targetStruct.getConstraintId())) {
            switch (targetStruct.value()) {
                case (UNSTRUCTURED):
                // UNSTRUCTURED and TU3_TO_CROSSCONNECT both map to TU3_TO_CROSSCONNECT, so a
                // target of 1 yields 2.
                case (TU3_TO_CROSSCONNECT):
                    rc = TU3_TO_CROSSCONNECT;
                    break;
                case (tu12_X_21):
                    rc = tu12_X_21;
                    break;
                default:
                    // An unknown value is only logged, and the raw value is returned.
                    cat.error("Un-expected structure value: " + targetStruct);
                    break;
            }
        }
        return rc;
    }

    protected AxxEnum makeEnum(int value) {
        return new AxxEnum(value, getEnumId());
    }

    protected String getEnumId() {
        return ENUM_ID;
    }

    /**
     * @see no.dravivio.im.common.struct.CommonAbstractStructurePoint#valueUpdated(no.dravivio.common.val.AxxEnum,
     *      no.dravivio.common.val.AxxEnum, int)
     */
    public void valueUpdated(AxxEnum oldEnum, AxxEnum newEnum, int goalStructure) {
        super.valueUpdated(oldEnum, newEnum, goalStructure);

        // A clone is stored, so later changes to newEnum do not reach this point.
        this.struct = (AxxEnum) newEnum.clone();

        // For example, with initValue 3 and initState 'u', an update to 2 sets 'c', and a later
        // update back to 3 restores 'u'.
        if (this.initValue == this.struct.value()) {
            this.state = this.initState;
        }
        else {
            this.state = 'c';
        }
    }
}
