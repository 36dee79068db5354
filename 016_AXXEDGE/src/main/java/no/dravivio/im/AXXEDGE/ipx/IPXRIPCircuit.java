package no.dravivio.im.AXXEDGE.ipx;

import no.dravivio.mgt.ContainerUtil;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.TableRef;

/**
 * IPXRIPCircuit
 */
public class IPXRIPCircuit extends DefaultDynamicMBean {

	private TableRef ripCircuitFilter;

	String ATT_RIPCIRCUITFILTER = "RipCircuitFilter";

	public IPXRIPCircuit(MBeanInfo info) {
		super(info);
	}



	public TableRef getRipCircuitFilter() {
		if (ripCircuitFilter == null) {
			// The ghost oid is the prefix up to the first ':' plus the circuit index after the
			// last '.', e.g. "R:2.5" gives "R:5".
			String ghostOid = this.moid.getObjectId().getId();
			String circIndex = ghostOid.substring(ghostOid.lastIndexOf(".")+1);
			ghostOid = ghostOid.substring(0, ghostOid.indexOf(":")+1);
			ghostOid = ghostOid+circIndex;
			MOID ghostMoid = new MOID(this.moid.getClassname(), ghostOid, this.moid.getResourceId());

			// resolve instance ref using "ghost moid"
			MOID newMoid = (MOID)resource.getAttribute(ghostMoid, ATT_RIPCIRCUITFILTER);
			// Cached, so the resource is asked only on the first call.
			ripCircuitFilter = new TableRef(newMoid);
		}
		return ripCircuitFilter;
	}


	/**
	 * Delete the associated circuit filter table on delete of this.
	 */
	public void onDelete() {
		// resolve the associated circuit filter table before this instance is deleted
		getRipCircuitFilter();
		super.onDelete();
		// delete the associated circuit filter table
		ManagementServer server = context.getManagementServer();

		// The filter table was resolved by getRipCircuitFilter above, before this instance
		// was deleted.
		if (ripCircuitFilter != null) {
			ContainerUtil.delete(server, ripCircuitFilter.getMoid());
		}
	}


}
