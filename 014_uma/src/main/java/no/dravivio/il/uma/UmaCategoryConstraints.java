/*
 * Builds the allowed values for a user category attribute from the repository's static UmaCategory
 * enum, narrowed by the calling subject's roles.
 */
package no.dravivio.il.uma;

import java.security.Principal;
import java.util.Iterator;
import java.util.Set;

import no.dravivio.common.as.SubjectUtil;
import no.dravivio.common.security.RolePrincipal;
import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.common.val.AxxValueConstraint;
import no.dravivio.common.val.ConstraintRepository;
import no.dravivio.mgt.ManagedResource;
import no.dravivio.mgt.constrfac.ResourceConstraintFactory;

public class UmaCategoryConstraints extends ResourceConstraintFactory {

	private static final String UmaDynamicCategory = "UmaDynamicCategory";
	private static final String UmaStaticCategory = "UmaCategory";
	
	@Override
	public AxxValueConstraint createConstraint(
			ManagedResource resource,
			ConstraintRepository repository) {
		AxxEnumConstraint items = new AxxEnumConstraint(UmaDynamicCategory);
		AxxEnumConstraint staticItems = (AxxEnumConstraint)repository.getConstraint(UmaStaticCategory);
		// A subject holding the NetworkAdministrator role gets a fresh enum offering only GUEST,
		// copied with its value from the static enum; any other subject gets the static enum
		// unchanged.
		if (isOperator())
		{
			items = new AxxEnumConstraint(UmaDynamicCategory);
			items.addValue(staticItems.getValue("GUEST"),"GUEST","GUEST");
		}
		else
		{
			items = staticItems;
		}

		return items;
	}

	/**
	 * Scans the current subject's principals and returns true at the first RolePrincipal whose
	 * name equals NetworkAdministrator exactly, case included.
	 */
	private boolean isOperator() {
		Set s = SubjectUtil.getSubject().getPrincipals();
		Iterator i = s.iterator();
		while (i.hasNext()) {
			Principal p = (Principal)i.next();
			if (p instanceof RolePrincipal)
			{
				if (p.getName().equals("NetworkAdministrator"))
				{
					return true;
				}
			}
		}
		return false;
	}


}
