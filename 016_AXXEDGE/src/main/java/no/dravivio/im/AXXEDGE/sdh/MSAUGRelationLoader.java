/*
 * Decides whether an MS relation may point to AUG4 or AUG1 by reading SdhRate from the SDH port
 * with the same index.
 */
package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDUtil;
import no.dravivio.mgt.query_new.GenericRelationLoader;

/**
 * Loader responsible for making a link between the MS(LTP) and the Underlying AUG4 structure.
 */
public class MSAUGRelationLoader extends GenericRelationLoader {

	private static final String ATT_SDHRATE="SdhRate";

	/**
	 * Rates 3 and 2 allow only AUG4, and rate 1 allows only AUG1; any other rate returns false. A
	 * null SdhRate throws NullPointerException.
	 */
	protected boolean validFromClassState( MOID fc ) {

		String idx=MOIDUtil.getIndexPart(fc);
		// An index part of "1.2" reads port sdh:1.2 on the same resource as the from MO.
		MOID sdh_port=new MOID("no.dravivio.im.AXXEDGE.sdh.SDHPort","sdh:"+idx,fc.getResourceId());
		Integer sdh_rate=(Integer)managedResource.getAttribute(sdh_port,ATT_SDHRATE);

    	if (sdh_rate.intValue()==3 && "no.dravivio.im.AXXEDGE.sdh.AUG4".equals(getToClass())) return true; //STM16
		if (sdh_rate.intValue()==2 && "no.dravivio.im.AXXEDGE.sdh.AUG4".equals(getToClass())) return true; //STM4
    	if (sdh_rate.intValue()==1 && "no.dravivio.im.AXXEDGE.sdh.AUG1".equals(getToClass())) return true;
    	return false;
  	}

}
