/*
 * Supplies axxconnect values to the inherited circuit label constraint factory: an index map and
 * two four-entry per-slot flag arrays.
 */
package no.dravivio.im.AXXCONNECT.rosi;

import java.util.HashMap;
import java.util.Map;

public class OsiCircuitLabelConstraintFactory extends
        no.dravivio.im.AXXEDGE.rosi.OsiCircuitLabelConstraintFactory {

    protected Map getIndexMap() {
        Map idx_map = new HashMap();
        // Keys are dotted triples, and values run consecutively from 11 to 22 in insertion order;
        // for example, 3.1.1 maps to 15.
        idx_map.put("1.1.1", new Integer(11));
        idx_map.put("1.1.2", new Integer(12));
        idx_map.put("1.2.1", new Integer(13));
        idx_map.put("1.2.2", new Integer(14));
        idx_map.put("3.1.1", new Integer(15));
        idx_map.put("3.2.1", new Integer(16));
        idx_map.put("3.3.1", new Integer(17));
        idx_map.put("3.4.1", new Integer(18));
        idx_map.put("4.1.1", new Integer(19));
        idx_map.put("4.2.1", new Integer(20));
        idx_map.put("4.3.1", new Integer(21));
        idx_map.put("4.4.1", new Integer(22));
        return idx_map;
    }

    /**
     * Only the first slot is accepted, while getSlotsChecked marks the first two.
     */
    protected boolean[] getSlotsAccept() {
        return new boolean[] { true, false, false, false };
    }

    protected boolean[] getSlotsChecked() {
        return new boolean[] { true, true, false, false };
    }

}
