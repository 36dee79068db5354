/*
 * Derives exactly one VC12 instance from each E1 instance and keys it by the E1 index.
 */
package no.dravivio.im.AXXEDGE.pdh;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.query_new.BasedOnInstanceLoader;

public class VC12InstanceLoader extends BasedOnInstanceLoader {
	@Override
	protected String getBasedOnClass() {
		return "no.dravivio.im.AXXEDGE.pdh.E1";
	}
	@Override
	protected int getMaximumIndexCount() {
		return 2; // slot.port
	}
	@Override
	protected MOIDList generateInstances(MOID based_on) {
		MOIDList rc = new MOIDList();
		String idx = MOIDUtil.getIndexPart(based_on);
		// An E1 with index 2.3 gives vc12:2.3.1.1.1.1.1; the suffix equals VC12_CBKLM in
		// CollectorConstants.
		MOID mirrored = new MOID(getClassName(),
				"vc12:" + idx + ".1.1.1.1.1",
				getRID());
		rc.add(mirrored);
		return rc;
	}
}
