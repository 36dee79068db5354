package no.dravivio.mgt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * An ordered list of MOIDs, e.g. the result of a query.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class MOIDList extends ArrayList {

    private static final long serialVersionUID = 1L;

    public MOIDList() {
        super();
    }

    public MOIDList(int initialCapacity) {
        super(initialCapacity);
    }

    public MOIDList(Collection moids) {
        super(moids);
    }

    public MOIDList(MOID[] moids) {
        super(Arrays.asList(moids));
    }

    /**
     * Appends all MOIDs of the list.
     */
    public boolean add(MOIDList moids) {
        return addAll(moids);
    }

    /**
     * Appends all MOIDs of the array.
     */
    public boolean add(MOID[] moids) {
        return addAll(Arrays.asList(moids));
    }

    public MOID getMOID(int index) {
        return (MOID) get(index);
    }

    public MOID removeMOID(int index) {
        return (MOID) remove(index);
    }

    public MOID[] toMOIDArray() {
        return (MOID[]) toArray(new MOID[size()]);
    }
}
