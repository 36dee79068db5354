package no.dravivio.im.common.struct;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.dravivio.mgt.MOID;

/**
 * A multiplex structure: its root structure points, the MOID it was read from, and whether
 * cross-connections and monitors in the way are to be removed when it is applied.
 */
public abstract class Structure implements Serializable {

    static final long serialVersionUID = 2974011522906518131L;

    protected List structurePoints = new ArrayList();
    private MOID originatingMoid;
    private boolean removeXcs = false;

    public Structure() {
    }

    public Structure(MOID origin) {
        this.originatingMoid = origin;
    }

    /**
     * Merges the given root points into the structure.
     */
    public abstract void applyStructure(List points) throws IllegalArgumentException;

    /**
     * @return the MoModifications that bring the NE to this structure
     */
    public abstract List getApplyCommands(MOID entryPoint);

    public MOID getOriginatingMoid() {
        return originatingMoid;
    }

    /**
     * @return the root points
     */
    public List getStructurePointList() {
        return structurePoints;
    }

    /**
     * @return every point of the given class, at any depth, parents before children; the
     *         children a new value removed follow the current ones, marked deleted
     */
    public <T extends StructurePoint> List<T> getStructurePointList(Class<T> cls) {
        List<T> rc = new ArrayList<T>();
        collect(structurePoints, cls, rc);
        return rc;
    }

    private static <T extends StructurePoint> void collect(List points, Class<T> cls, List<T> rc) {
        for (Iterator i = points.iterator(); i.hasNext();) {
            Object p = i.next();
            if (cls.isInstance(p)) {
                rc.add(cls.cast(p));
            }
            if (p instanceof CommonAbstractStructurePoint) {
                CommonAbstractStructurePoint sp = (CommonAbstractStructurePoint) p;
                collect(sp.getChildren(), cls, rc);
                for (Iterator d = sp.deletedChildren.iterator(); d.hasNext();) {
                    ((CommonAbstractStructurePoint) d.next()).setState('d');
                }
                collect(sp.deletedChildren, cls, rc);
            }
        }
    }

    public boolean getRemoveXcs() {
        return removeXcs;
    }

    public void setRemoveXcs(boolean removeXcs) {
        this.removeXcs = removeXcs;
    }

    /**
     * Returns every point to the value and state it was read with.
     */
    public void reset() {
        for (Iterator i = structurePoints.iterator(); i.hasNext();) {
            Object p = i.next();
            if (p instanceof CommonAbstractStructurePoint) {
                ((CommonAbstractStructurePoint) p).reset();
            }
        }
    }

    public void clear() {
        structurePoints.clear();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(getClass().getName());
        if (originatingMoid != null) {
            sb.append(" from ").append(originatingMoid);
        }
        for (Iterator i = structurePoints.iterator(); i.hasNext();) {
            sb.append('\n').append(i.next());
        }
        return sb.toString();
    }
}
