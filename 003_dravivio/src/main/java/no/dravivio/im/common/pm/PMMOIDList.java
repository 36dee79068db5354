/*
 * Gathers PMMOID entries in insertion order from single items, arrays or other lists and returns
 * them as an array; duplicates and null elements are kept.
 */
package no.dravivio.im.common.pm;

import java.util.ArrayList;

public class PMMOIDList {

    private ArrayList myList = new ArrayList();

    public PMMOIDList() {

    }

    public PMMOIDList(PMMOID[] moid) {
        // A null array is ignored here, whereas add(PMMOID[]) on null would throw
        // NullPointerException.
        if (moid != null) {
            this.add(moid);
        }
    }

    public void add(PMMOID moid) {
        myList.add(moid);
    }

    public void add(PMMOID[] moid) {
        for (int i = 0; i < moid.length; i++) {
            myList.add(moid[i]);
        }
    }

    public void add(PMMOIDList list) {
        myList.addAll(list.myList);
    }

    public PMMOID[] toPMMOIDArray() {
        return (PMMOID[]) myList.toArray(new PMMOID[myList.size()]);
    }
}
