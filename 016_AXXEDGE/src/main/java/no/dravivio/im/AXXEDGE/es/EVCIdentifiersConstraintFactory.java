package no.dravivio.im.AXXEDGE.es;

import no.dravivio.common.AxxIterator;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.AxxValueConstraint;
import no.dravivio.common.val.ConstraintRepository;
import no.dravivio.mgt.Attribute;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.MoAttributeList;
import no.dravivio.mgt.constrfac.ResourceConstraintFactory;

/**
 * EVCIdentifiersConstraintFactory
 *
 * 
 */
public class EVCIdentifiersConstraintFactory extends ResourceConstraintFactory
{
    /**
     * Create constraint to select EVC index from all EVC entries that is part of
     * an Ethernet Service. Format of enum value is:<br>
     * <code>
     * evc-identifier - evc-name
     * </code>
     * If the constraint has the parameter 'IncludeNoneVale' with value true then an
     * extra value will be added to the enumeration, with index 0 and Value 'none'.
     * <p>
     * <b>Note</b>:
     * It is assumed that this constraint is never called to create any other data
     * than identifying the available EVC instances for selection. ie. no instance
     * should pass other MOIDs than indexed EVC instances.
     */
    public AxxValueConstraint createConstraint(ManagedResource resource, ConstraintRepository repository)
    {
        AxxEnumConstraint constr = new AxxEnumConstraint(getConstraintId());

        // check if a 'none' value must exist
        if (includeNoneVale())
        {
            // The none entry is added first, so it comes before every EVC in the enumeration.
            constr.addValue(0, "do not use", "none");
        }

        // Only EvcName is requested; the index comes from each row's MOID.
        AxxIterator iterEVC = resource.getIterator("no.dravivio.im.AXXEDGE.es.EVC", null, null, new String[] { "EvcName" });
        for (; iterEVC.hasNext();)
        {
            // Rows are fetched 25 at a time.
            Object[] next_n = iterEVC.next_n(25);
            for (int i = 0; i < next_n.length; i++)
            {
                MoAttributeList next = (MoAttributeList) next_n[i];
                MOID next_moid = next.getMOID();
                // The index at position 1 of the EVC MOID becomes the enum value.
                int next_idx = MOIDUtil.parseIntIndexAt(next_moid, 1);
                Attribute identifier = next.getAttribute("EvcName");
                // EVCs that return no EvcName attribute are left out of the enumeration.
                if (identifier != null)
                {
                    // Index 5 with name "Core" gives "5 - Core", which is passed as both strings
                    // of the value.
                    String identValue = next_idx+" - "+(String)identifier.getValue();
                    constr.addValue(next_idx, identValue, identValue);
                }
            }
        }
        return constr;
    }

    /**
     * Check if the 'IncludeNoneVale' parameter has the value <code>true</code>.
     * @return true if the parameter is set to true (case-insensitive)
     */
    private boolean includeNoneVale()
    {
        String value = getParameterValue("IncludeNoneVale");
        // A missing parameter, or any text other than "true" in any case, gives false.
        return "true".equalsIgnoreCase(value);
    }
}
