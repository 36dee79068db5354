package no.dravivio.im.common.struct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.DCBKLM;
import no.dravivio.mgt.MOID;

/**
 * Base of the structure points. A point has its structure value, the value it was read with
 * (initValue, -1 for a point made here), its state and initial state, and its children; children
 * that a new value removes are kept in deletedChildren so they can be restored or reported as
 * deleted.
 * <p>
 * A value is applied through a goal, a level the whole structure is to reach: interpretGoal
 * turns a value into a goal, getValueInStructure a goal into this point's value, and valueUpdated
 * reacts to the change (children created, removed or given their own value).
 */
public abstract class CommonAbstractStructurePoint implements StructurePoint {

    static final long serialVersionUID = -1780522917140324470L;

    protected AxxEnum struct;
    protected int initValue = -1;
    protected char state = 'n';
    protected char initState = 'n';
    protected List currentChildren = new ArrayList();
    protected List deletedChildren = new ArrayList();
    private CBKLM cbklm;
    private DCBKLM dcbklm;

    public abstract String getDisplayHint();

    /** @return the MBean class of the point's managed object */
    public abstract String getMoidClass();

    /**
     * @param entryPoint the MOID of this point's managed object
     * @return the MoModifications that bring the NE to this point's structure
     */
    public abstract List getApplyCommands(MOID entryPoint);

    /**
     * Takes over what another instance of the same point (read earlier) knew.
     */
    public abstract void assimilate(CommonAbstractStructurePoint point);

    /** @return this point's structure value that reaches the goal */
    protected abstract AxxEnum getValueInStructure(int goal);

    /** @return the goal a value stands for */
    protected abstract int interpretGoal(AxxEnum targetStruct);

    protected abstract AxxEnum makeEnum(int value);

    /**
     * Records the current value and state as the initial ones.
     */
    protected void init() {
        if (struct != null) {
            initValue = struct.value();
        }
        initState = state;
    }

    /**
     * Gives the point the value that reaches the goal the given value stands for.
     */
    public void applyValue(AxxEnum newStruct) {
        int goal = interpretGoal(newStruct);
        AxxEnum newValue = getValueInStructure(goal);
        AxxEnum oldValue = struct;
        struct = newValue;
        valueUpdated(oldValue, newValue, goal);
    }

    /**
     * Reacts to a new value: back at the initial value the initial state returns, otherwise the
     * point is changed (a new point stays new).
     */
    public void valueUpdated(AxxEnum oldValue, AxxEnum newValue, int goal) {
        struct = newValue;
        if (newValue.value() != initValue) {
            if (state != 'n') {
                state = 'c';
            }
        } else {
            state = initState;
        }
    }

    /**
     * Takes over the children of another point.
     */
    protected void adoptChildren(CommonAbstractStructurePoint other) {
        currentChildren.clear();
        currentChildren.addAll(other.currentChildren);
        deletedChildren.clear();
        deletedChildren.addAll(other.deletedChildren);
    }

    /**
     * Returns the point, and all below it, to the value and state it was read with.
     */
    public void reset() {
        if (initValue >= 0) {
            struct = makeEnum(initValue);
        }
        state = initState;
        if (!deletedChildren.isEmpty()) {
            currentChildren.clear();
            currentChildren.addAll(deletedChildren);
            deletedChildren.clear();
        }
        for (Iterator i = currentChildren.iterator(); i.hasNext();) {
            ((CommonAbstractStructurePoint) i.next()).reset();
        }
    }

    /**
     * Drops the children.
     */
    public void clear() {
        currentChildren.clear();
        deletedChildren.clear();
    }

    public AxxEnum getStructureValue() {
        return struct;
    }

    public char getState() {
        return state;
    }

    public void setState(char state) {
        this.state = state;
    }

    public char getInitState() {
        return initState;
    }

    public int getInitValue() {
        return initValue;
    }

    public List getChildren() {
        return currentChildren;
    }

    public CommonAbstractStructurePoint getChildAt(int index) {
        return (CommonAbstractStructurePoint) currentChildren.get(index);
    }

    public CBKLM getCbklm() {
        return cbklm;
    }

    public void setCbklm(CBKLM cbklm) {
        this.cbklm = cbklm;
    }

    public DCBKLM getDcbklm() {
        return dcbklm;
    }

    public void setDcbklm(DCBKLM dcbklm) {
        this.dcbklm = dcbklm;
    }

    /**
     * The children that are not unchanged, each after its own altered children, followed by the
     * removed children, marked deleted.
     */
    public List getAltredStructurePoints() {
        List rc = new ArrayList();
        for (Iterator i = currentChildren.iterator(); i.hasNext();) {
            CommonAbstractStructurePoint sp = (CommonAbstractStructurePoint) i.next();
            rc.addAll(sp.getAltredStructurePoints());
            if (sp.getState() != 'u') {
                rc.add(sp);
            }
        }
        for (Iterator i = deletedChildren.iterator(); i.hasNext();) {
            CommonAbstractStructurePoint sp = (CommonAbstractStructurePoint) i.next();
            sp.setState('d');
            rc.add(sp);
        }
        return rc;
    }

    /**
     * Points of the same class compare by display hint; points of different classes compare by
     * class name.
     */
    public int compareTo(Object o) {
        if (o == null) {
            return -1;
        }
        if (o.getClass() != getClass()) {
            return getClass().getName().compareTo(o.getClass().getName());
        }
        return getDisplayHint().compareTo(((StructurePoint) o).getDisplayHint());
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(getDisplayHint());
        sb.append(" [").append(state).append(']');
        if (struct != null) {
            sb.append(' ').append(struct.value());
        }
        for (Iterator i = currentChildren.iterator(); i.hasNext();) {
            sb.append("\n  ").append(i.next().toString().replaceAll("\n", "\n  "));
        }
        return sb.toString();
    }
}
