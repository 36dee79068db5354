/*
 * Fills the DCC circuit label constraint with six fixed entries, whatever resource is passed in.
 */
package no.dravivio.im.OMS846.rosi;

import no.dravivio.common.val.AxxEnumConstraint;
import no.dravivio.mgt.ManagedResource;

/**
 * Provides the fixed set of DCC circuit labels of the OMS846.
 */
public class OsiCircuitLabelConstraintFactory extends no.dravivio.im.AXXEDGE.rosi.OsiCircuitLabelConstraintFactory {
	/**
	 * Keys 11 to 16 map in order to the same six DCC indexes that DCCInstanceLoader returns, each
	 * with an empty third argument.
	 */
	protected void populateDccEntries(AxxEnumConstraint holder, ManagedResource resource) {
		holder.addValue(11, "dccR:1.1.1", "");
		holder.addValue(12, "dccM:1.1.2", "");
		holder.addValue(13, "dccR:1.2.1", "");
		holder.addValue(14, "dccM:1.2.2", "");
		holder.addValue(15, "dccR:2.1.1", "");
		holder.addValue(16, "dccR:2.2.1", "");
	}
}
