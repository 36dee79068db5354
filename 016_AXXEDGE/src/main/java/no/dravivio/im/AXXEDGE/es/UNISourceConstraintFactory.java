/*
 * Builds the list of LANX ports offered when choosing a UNI source port. It first collects the
 * index part of each existing UNI, then walks the LANX ports and adds each one as a value of an
 * AxxMOIDEnumConstraint. The ExcludeUsed parameter decides the mode: when it is set, ports whose
 * index already belongs to a UNI are left out and no placeholder is added, and otherwise every
 * port is listed after a "<select port>" entry.
 */
package no.dravivio.im.AXXEDGE.es;

import java.util.HashMap;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.val.AxxMOIDEnumConstraint;
import no.dravivio.common.val.AxxValueConstraint;
import no.dravivio.common.val.ConstraintRepository;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.constrfac.ResourceConstraintFactory;

public class UNISourceConstraintFactory extends ResourceConstraintFactory {

    public AxxValueConstraint createConstraint(ManagedResource resource,
            ConstraintRepository repository) {
        // Serves as a set of UNI index parts; key and value are the same string, so only presence
        // matters.
        HashMap uni_holder = new HashMap();
        AxxIterator uni_iter = resource.getIterator("no.dravivio.im.AXXEDGE.es.UNI",
                null, null, new String[0]);
        while (uni_iter.hasNext()) {
            // Both iterators are drained in batches of 25 until hasNext returns false.
            Object[] next_n = uni_iter.next_n(25);
            for (int i = 0; i < next_n.length; i++) {
                MoAttributeList next = (MoAttributeList) next_n[i];
                MOID next_moid = next.getMOID();
                String idx_only = MOIDUtil.getIndexPart(next_moid);
                uni_holder.put(idx_only, idx_only);
            }
        }

        AxxMOIDEnumConstraint constr = new AxxMOIDEnumConstraint(getConstraintId());
        if (!excludeUsed()) {
            constr.addValue("0.0", "<select port>", "<select port>");
        }

        AxxIterator lanx_iter = resource.getIterator("no.dravivio.im.AXXEDGE.ethernet.LANX", null, null, new String[0]);
        while (lanx_iter.hasNext()) {
            Object[] next_n = lanx_iter.next_n(25);
            for (int i = 0; i < next_n.length; i++) {
                MoAttributeList next = (MoAttributeList) next_n[i];
                MOID next_moid = next.getMOID();
                String idx_only = MOIDUtil.getIndexPart(next_moid);
                if (!excludeUsed()) {
                    constr.addValue(idx_only, next_moid, "");
                } else if (uni_holder.get(idx_only) == null) {
                    constr.addValue(idx_only, next_moid, "");
                }
            }
        }

        return constr;
    }

    private boolean excludeUsed() {
        // A missing parameter yields false, since equalsIgnoreCase returns false for null, and any
        // letter case of "true" turns the exclusion on.
        String value = getParameterValue("ExcludeUsed");
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }

}
