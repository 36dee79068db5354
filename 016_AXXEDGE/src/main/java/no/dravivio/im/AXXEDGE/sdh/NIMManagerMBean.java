/*
 * Exposes NIM row deletion and layer queries; NIMManager treats checkTS as onlyManual.
 */
package no.dravivio.im.AXXEDGE.sdh;

import no.dravivio.common.AxxIterator;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.Mo;

public interface NIMManagerMBean extends Mo{

	public void deleteNIM(MOID nim);

	public AxxIterator queryNIMs(int layer, String [] filters, boolean checkTS);

}
