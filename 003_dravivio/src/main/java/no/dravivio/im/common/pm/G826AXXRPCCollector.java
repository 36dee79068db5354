package no.dravivio.im.common.pm;

import no.dravivio.mgt.ManagedResource;

/**
 * Collector class for G826 parameters from the AXXRPC agent
 */
public abstract class G826AXXRPCCollector extends AbstractCollector {

	/**
	 * Returns an empty result.
	 */
	public PMDataCollectorResult getData(
		PMQuerySettings pqs,
		ManagedResource mr)
		throws PMDataException {

		// Nothing is collected; the settings and resource are ignored.
		PMDataCollectorResult result = new PMDataCollectorResult();

		return result;
	}

}
