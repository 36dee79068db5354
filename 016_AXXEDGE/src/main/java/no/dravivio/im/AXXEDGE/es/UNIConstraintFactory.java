/*
 * Builds the list of UNI objects a client may pick from. It iterates all UNI MOs on the resource
 * and adds each one, keyed by its object id. With the ExcludeUsed parameter set, it fetches
 * MaxNumberOfEVCs and NoOfConfiguredEVCs and keeps only UNIs with fewer configured EVCs than their
 * maximum. A "<select uni>" placeholder with key "0.0" is added first, unless ExcludeUsed is set
 * and IncludeSelect is not.
 */
package no.dravivio.im.AXXEDGE.es;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.val.AxxMOIDEnumConstraint;
import no.dravivio.common.val.AxxValueConstraint;
import no.dravivio.common.val.ConstraintRepository;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.constrfac.ResourceConstraintFactory;

public class UNIConstraintFactory extends ResourceConstraintFactory {

    private static final String ATTS_MAX_SERVIES = "MaxNumberOfEVCs";
    private static final String ATTS_NOF_SERVIES = "NoOfConfiguredEVCs";

    public AxxValueConstraint createConstraint(ManagedResource resource, ConstraintRepository repository) {
        AxxMOIDEnumConstraint constr = new AxxMOIDEnumConstraint(getConstraintId());

        // The two counter attributes are fetched only when they are compared, otherwise no
        // attributes are requested.
        String[] ITER_ATTS = excludeUsed() ? new String[]{ATTS_MAX_SERVIES, ATTS_NOF_SERVIES} : new String[0];

        if (includeSelect() || !excludeUsed())
            constr.addValue("0.0","<select uni>","<select uni>");

        AxxIterator iter = resource.getIterator(
                "no.dravivio.im.AXXEDGE.es.UNI",
                null, null, ITER_ATTS
        );

        while (iter.hasNext()) {
            // MOs are fetched from the iterator in batches of up to 25.
            Object[] next_n = iter.next_n(25);
            for (int i = 0; i < next_n.length; i++) {
                MoAttributeList next = (MoAttributeList)next_n[i];
                MOID next_moid = next.getMOID();
                String next_idx = next_moid.getObjectId().getId();
                if (!excludeUsed())
                    constr.addValue(next_idx, next_moid, "");
                else {
                    Integer max = (Integer)next.getValue(ATTS_MAX_SERVIES);
                    Integer nof = (Integer)next.getValue(ATTS_NOF_SERVIES);
                    // A UNI with 4 of 4 EVCs configured is left out; one with 3 of 4 is listed.
                    if (nof.intValue() < max.intValue()) {
                        constr.addValue(next_idx, next_moid, "");
                    }
                }
            }
        }
        return constr;
    }

    private boolean excludeUsed() {
        // Matched case-insensitively; a missing parameter gives false.
        String value = getParameterValue("ExcludeUsed");
        if ("true".equalsIgnoreCase(value))
            return true;
        return false;
    }

    private boolean includeSelect() {
        String value = getParameterValue("IncludeSelect");
        if ("true".equalsIgnoreCase(value))
            return true;
        return false;
    }
}
