/*
 * Represents an OMS846 slot and works out its expected module from the install state, querying the
 * objects under the slot whenever that value changes.
 */
package no.dravivio.im.OMS846.slot;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

public class Slot extends no.dravivio.im.AXXEDGE.slot.Slot {
	private static final String ENUM_EXPMODULE = "no.dravivio.im.OMS846.slot.Slot:Module";

	public Slot(String slotNumber) {
		super(slotNumber);
	}

	public AxxEnum getExpectedModule() {
		// The value -1 stands for no cached module, so any first result other than -1 counts as a
		// change and triggers the query below.
		int oldval = (this.expectedModule != null) ? this.expectedModule.value() : -1;

		AxxEnum instState = getInstallState();
		// install states in which no module is expected
		switch (instState.value()) {
			case 0:
			case 3:
			case 5:
			case 6:
				this.expectedModule = new AxxEnum(0, ENUM_EXPMODULE, getContainerId());
				break;
			default:
				this.expectedModule = getEnum(this.expectedModule, "ExpectedOrInstalledModule", ENUM_EXPMODULE);
				break;
		}

		// Only on a change is a query issued for the path from this slot to any element, which
		// keeps repeated calls with an unchanged value free of queries.
		if (this.expectedModule.value() != oldval) {
			QueryPathElement[] paths = new QueryPathElement[2];
			MOID[] moids = new MOID[2];
			moids[0] = getId();
			paths[0] = new QueryPathElement(null, null, null, moids[0], null);
			paths[1] = new AnyElement();

			resource.queryMBeans(new QueryPath(paths));
		}

		return this.expectedModule;
	}

	/**
	 * Returns the same enum id used for the expected module.
	 */
	protected String _getInstalledModuleEnumId() {
		return ENUM_EXPMODULE;
	}
}
