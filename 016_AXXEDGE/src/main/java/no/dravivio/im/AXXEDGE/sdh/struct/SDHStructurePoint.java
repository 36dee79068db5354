/*
 * Models the root of a structure-point tree for one SDH port, identified by a slot number and a
 * port number. The constructor stamps those numbers onto every child that is an
 * SDHStructureEntity. applyValue passes a new structure value down to all children.
 * getAltredStructurePoints and getApplyCommands walk the children and concatenate what each child
 * returns. assimilate merges the children of another root into this one. The root has no structure
 * value of its own, so the hooks for structure values return null or -1.
 */
package no.dravivio.im.AXXEDGE.sdh.struct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.struct.CommonAbstractStructurePoint;
import no.dravivio.im.common.struct.PortPoint;
import no.dravivio.im.common.struct.StructurePoint;
import no.dravivio.mgt.MOID;

/**
 * This StructurePoint represents the root in a hierarchy of StructurePoints. It
 * typically contains server card information which can be used to apply all
 * struct changes to the SDHPort and its subservient data structures.
 */

public class SDHStructurePoint extends CommonAbstractStructurePoint implements PortPoint {

    static final long serialVersionUID = 8756113362883831179L;

    public SDHStructurePoint() {
    }

    // Keep track of the slot (phys) number in which this SDH Port
    // is located ..
    protected int slotNum = 1;

    /**
     * Port number within the slot; together with slotNum it forms the display hint.
     */
    protected int portNum = 1;

    /**
     * The slot defaults to 1 and num is used as the port number.
     */
    public SDHStructurePoint(int num, int structValue, List children) {
        this(1, num, structValue, children);
    }

    public SDHStructurePoint(List children) {
        // Slot 1, port 1 and an initial value of -1.
        this(1, 1, -1, children);
    }

    /**
     * The children list is held by reference, not copied, and state and initState both start as
     * 'u'.
     */
    public SDHStructurePoint(int slotNum, int portNum, int structValue, List children) {
        this.slotNum = slotNum;
        this.portNum = portNum;
        this.struct = null;
        this.initValue = structValue;
        this.currentChildren = children;
        this.state = 'u';
        this.initState = this.state;

        // A null list is accepted here, but applyValue and both collecting methods iterate
        // currentChildren directly, so they need a list.
        if (null != currentChildren) {
            Iterator it = currentChildren.iterator();
            while (it.hasNext()) {
                StructurePoint element = (StructurePoint) it.next();
                // Only children implementing SDHStructureEntity get slot and port; any other child
                // is left as it is.
                if (element instanceof SDHStructureEntity) {
                    SDHStructureEntity ent = (SDHStructureEntity) element;
                    ent.setPort(portNum);
                    ent.setSlot(slotNum);
                }
            }
        }
    }

    /**
     * @see no.dravivio.im.common.struct.AbstractStructurePoint#applyValue(no.dravivio.common.val.AxxEnum)
     */
    public void applyValue(AxxEnum newStruct) {
        // Every child must be a CommonAbstractStructurePoint, or the cast throws
        // ClassCastException.
        Iterator it = currentChildren.iterator();

        while (it.hasNext()) {
            CommonAbstractStructurePoint sp = (CommonAbstractStructurePoint) it.next();
            sp.applyValue(newStruct);
        }

        // The root is marked 'c' after every child has been given the value, whether or not any
        // child actually changed.
        state = 'c';
    }

    /**
     * @see no.dravivio.im.common.struct.CommonAbstractStructurePoint#assimilate(no.dravivio.im.common.struct.CommonAbstractStructurePoint)
     */
    public void assimilate(CommonAbstractStructurePoint point) {
        // Only another SDHStructurePoint is accepted, and its children must all be
        // AUG1StructurePoint or the cast fails.
        if (point instanceof SDHStructurePoint) {
            Iterator it = point.getChildren().iterator();

            while (it.hasNext()) {
                AUG1StructurePoint element = (AUG1StructurePoint) it.next();
                // Matching relies on the children's equals; a match is merged into the existing
                // child, otherwise the incoming child object itself is appended and becomes shared
                // by both trees.
                int mySpIndex = currentChildren.indexOf(element);
                if (-1 != mySpIndex) {
                    AUG1StructurePoint mySp = (AUG1StructurePoint) currentChildren.get(mySpIndex);
                    mySp.assimilate(element);
                }
                else {
                    currentChildren.add(element);
                }
            }
        }
        else {
            throw new IllegalArgumentException(this.getClass().getName() + ": cannot assimilate objects of class " + point.getClass().getName());
        }
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object o) {
        // Any object that is not an SDHStructurePoint compares as -1.
        int rc = -1;
        if (o instanceof SDHStructurePoint) {
            SDHStructurePoint other = (SDHStructurePoint) o;
            // The order is reversed because other is compared to this; for example, this "sdh:1.1"
            // against other "sdh:1.2" gives a positive result. Hints compare as strings, so
            // "sdh:1.10" sorts before "sdh:1.2".
            rc = other.getDisplayHint().compareTo(this.getDisplayHint());
            if (0 == rc) {
                // On equal hints, the point with fewer children sorts first; for example, this
                // with 2 children against other with 3 gives -1.
                if (other.getChildren().size() != this.getChildren().size()) {
                    if (other.getChildren().size() > this.getChildren().size()) {
                        rc = -1;
                    }
                    else {
                        rc = 1;
                    }
                }
            }

        }
        return rc;
    }

    /**
     * This implementation asks its children for their list of altered structure
     * points.
     * 
     * @see no.dravivio.im.common.struct.CommonAbstractStructurePoint#getAltredStructurePoints()
     */
    public List getAltredStructurePoints() {
        // Each child's own list comes first and the child itself follows, so deeper points come
        // before their parents. Every direct child is added, even when its own list is empty.
        ArrayList rc = new ArrayList();

        Iterator it = currentChildren.iterator();

        while (it.hasNext()) {
            CommonAbstractStructurePoint sp = (CommonAbstractStructurePoint) it.next();

            // Depth-first ..
            List childPoints = sp.getAltredStructurePoints();
            if (null != childPoints && 0 < childPoints.size()) {
                rc.addAll(childPoints);
            }
            // Add children first ..
            rc.add(sp);
        }

        return rc;
    }

    /**
     * This implementation asks its children for their apply commands (if any
     * changes have been made).
     * 
     */
    public List getApplyCommands(MOID entryPoint) {
        ArrayList rc = new ArrayList();

        String slotPort = entryPoint.getObjectId().toString();
        slotPort = slotPort.substring(slotPort.indexOf(':') + 1);

        Iterator it = currentChildren.iterator();

        while (it.hasNext()) {
            CommonAbstractStructurePoint sp = (CommonAbstractStructurePoint) it.next();
            // Depth-first ..
            MOID childMoid = new MOID(sp.getMoidClass(), sp.getDisplayHint(), entryPoint.getResourceId());
            List childCommands = sp.getApplyCommands(childMoid);
            if (null != childCommands && 0 < childCommands.size()) {
                // Commands are concatenated in child order, and a child returning null or an empty
                // list adds nothing.
                rc.addAll(childCommands);
            }
        }

        return rc;
    }

    /**
     * @see no.dravivio.im.common.struct.CommonAbstractStructurePoint#getDisplayHint()
     */
    public String getDisplayHint() {
        String rc = "sdh:";

        // For example, slot 3 and port 2 give "sdh:3.2"; the hint is rebuilt on every call.
        rc += slotNum + "." + portNum;

        return rc;
    }

    /**
     * Returns the slotNum.
     * 
     * @return int
     */
    public int getSlotNumber() {
        return slotNum;
    }

    /**
     * Sets the slotNum.
     * 
     * @param slot
     *            The slotNum to set
     */
    public void setSlotNumber(int slot) {
        // Only this field changes; the slot already pushed to the children by the constructor
        // stays as it was.
        slotNum = slot;
    }

    public String getMoidClass() {
        return "no.dravivio.im.AXXEDGE.sdh.SDHPort";
    }

    protected AxxEnum getValueInStructure(int goal) {
        return null;
    }

    protected int interpretGoal(AxxEnum targetStruct) {
        return -1;
    }

    protected AxxEnum makeEnum(int value) {
        return null;
    }

}
