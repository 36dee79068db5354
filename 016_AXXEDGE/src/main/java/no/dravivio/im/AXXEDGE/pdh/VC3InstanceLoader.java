/*
 * Derives exactly one VC3 instance from each E3 instance and keys it by the E3 index.
 */
package no.dravivio.im.AXXEDGE.pdh;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.query_new.BasedOnInstanceLoader;

public class VC3InstanceLoader extends BasedOnInstanceLoader {
	@Override
	protected String getBasedOnClass() {
		return "no.dravivio.im.AXXEDGE.pdh.E3";
	}
	@Override
	protected int getMaximumIndexCount() {
		return 2; // slot.port
	}
	@Override
	protected MOIDList generateInstances(MOID based_on) {
		MOIDList rc = new MOIDList();
		String idx = MOIDUtil.getIndexPart(based_on);
		// An E3 with index 2.3 gives vc3:2.3.1.1.1.0.0; the suffix equals VC3_CBKLM in
		// CollectorConstants.
		MOID mirrored = new MOID(getClassName(),
				"vc3:" + idx + ".1.1.1.0.0",
				getRID());
		rc.add(mirrored);
		return rc;
	}
}
