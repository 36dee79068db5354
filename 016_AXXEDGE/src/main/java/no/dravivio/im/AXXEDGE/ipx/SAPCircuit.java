package no.dravivio.im.AXXEDGE.ipx;

import no.dravivio.mgt.ContainerUtil;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.TableRef;

/**
 * SAPCircuit
 */
public class SAPCircuit extends DefaultDynamicMBean {

	private TableRef sapCircuitFilter;

	String ATT_SAPCIRCUITFILTER = "SapCircuitFilter";

	public SAPCircuit(MBeanInfo info) {
		super(info);
	}


	public TableRef getSapCircuitFilter() {
		if (sapCircuitFilter == null) {
			// The ghost oid is the prefix up to the first ':' plus the circuit index after the
			// last '.', e.g. "S:2.5" gives "S:5".
			String ghostOid = this.moid.getObjectId().getId();
			String circIndex = ghostOid.substring(ghostOid.lastIndexOf(".")+1);
			ghostOid = ghostOid.substring(0, ghostOid.indexOf(":")+1);
			ghostOid = ghostOid+circIndex;
			MOID ghostMoid = new MOID(this.moid.getClassname(), ghostOid, this.moid.getResourceId());

			// resolve instance ref using "ghost moid"
			MOID newMoid = (MOID)resource.getAttribute(ghostMoid, ATT_SAPCIRCUITFILTER);
			// Cached, so the resource is asked only on the first call.
			sapCircuitFilter = new TableRef(newMoid);
		}
		return sapCircuitFilter;
	}


	/**
	 * Delete the associated circuit filter table on delete of this.
	 */
	public void onDelete() {
		getSapCircuitFilter();
		super.onDelete();
		// delete the associated circuit filter table
		ManagementServer server = context.getManagementServer();

		// The filter table reference is resolved through getSapCircuitFilter before the delete.
		if (sapCircuitFilter != null) {
			ContainerUtil.delete(server, sapCircuitFilter.getMoid());
		}
	}


}
