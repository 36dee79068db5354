/*
 * Builds the selection list of bandwidth profiles for a resource. It starts with a "0" none entry,
 * then adds each existing BandwidthProfile under its index with its Name as the label, and ends
 * with a "zzzz" private-profile entry. When the IngressProfilesOnly parameter is true, indices 1
 * to 3 are left out.
 */
package no.dravivio.im.AXXEDGE.es;

import java.util.HashMap;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.common.val.AxxValueConstraint;
import no.dravivio.common.val.ConstraintRepository;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.constrfac.ResourceConstraintFactory;

public class BandwidthProfileConstraintFactory extends ResourceConstraintFactory {
    /**
     * Indices treated as egress only; includeEntry checks only whether they are present as keys.
     */
    private static HashMap EGRESS_ONLY_MAP = new HashMap();

    static {
        EGRESS_ONLY_MAP.put("1","egress only");
        EGRESS_ONLY_MAP.put("2","egress only");
        EGRESS_ONLY_MAP.put("3","egress only");
    }

    public BandwidthProfileConstraintFactory() {
        super();
    }

    public AxxValueConstraint createConstraint(ManagedResource resource,
            ConstraintRepository repository) {

        // get constraint ID
        AxxStringEnumConstraint items = new AxxStringEnumConstraint(
                getConstraintId());
        
        // create constraint values
        items.addValue("0", "none/drop all", "none");


        //add existing bandwidth profiles to the selection
        AxxIterator instance_iter = resource
                .getIterator(
                        "no.dravivio.im.AXXEDGE.es.BandwidthProfile",
                        null,
                        null,
                        new String[] {"Name"});

        while (instance_iter.hasNext()) {
            // Rows are fetched up to 25 at a time, each carrying only the Name attribute requested
            // above.
            Object[] next_n = instance_iter.next_n(25);
            for (int i=0; i<next_n.length; i++) {
                MoAttributeList next = (MoAttributeList)next_n[i];
                MOID next_moid = next.getMOID();
    
                String next_idx = MOIDUtil.getIndexPart(next_moid);

                if (includeEntry(next_idx)) {

                    Object name_value_obj = next.getValue("Name");
                    // A missing name shows as "<null>" rather than stopping the list.
                    String name_value =  name_value_obj == null ? "<null>" : name_value_obj.toString();
    
                    items.addValue(next_idx, name_value, name_value);
                }
            }
        }
        items.addValue("zzzz", "private profile", "private profile");

        return items;
    }

    private boolean includeEntry(String idx) {
        String value = getParameterValue("IngressProfilesOnly");
        // The comparison ignores case; any other value, or no parameter, includes every index.
        // e.g. "TRUE" excludes idx "2" but keeps idx "4".
        if ("true".equalsIgnoreCase(value)) {
            return (EGRESS_ONLY_MAP.get(idx) == null);
        }
        return true; 
    }
}
