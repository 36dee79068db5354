package no.dravivio.im.common.neenum;

import no.dravivio.common.val.AxxValueConstraint;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagedResource;

/**
 * This interface describes the interaction between a ManagedResource and classes
 * which can feed it with dynamic enumeration items.
 */
public interface DynamicEnumLoader {
	/**
	 * Decides wether the enum represented by this loader should be updated, with
	 * the alarm source as parameter.
	 * 
	 * @param alarmSource
	 *                the MOID which caused the update to be triggered, and from
	 *                where the caller collects notifications.
	 */
	public boolean updateNeeded(MOID alarmSource);

	/**
	 * Gets the enum from this loader, using the informations inside the
	 * ManagedResource (typically neID and type) which got it.
	 * 
	 * @param resource
	 *                the resource delivering this constraint.
	 * @return an array of constraints. Normally the array has size 1, but more is
	 *         allowed here.
	 */
	public AxxValueConstraint[] getConstraint(ManagedResource resource);
}
