/*
 * Transformer that copies a cross-connect row into a MoAttributeList keyed by the row's Id,
 * normalises each endpoint named in tpIds, and adds Layer from the management server when it is
 * missing.
 */
package no.dravivio.im.AXXEDGE.xc;

import no.dravivio.common.Logger;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.InstanceNotFoundException;
import no.dravivio.mgt.MBeanContext;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;
import no.dravivio.mgt.MoAttributeList;

import org.apache.commons.collections.Transformer;

class JoinTpAttributes implements Transformer {
	private final MBeanContext context;
	private final String[] tpIds;

	public JoinTpAttributes(MBeanContext context, String[] ids) {
		super();
		this.context = context;
		tpIds = ids;
	}

	public Object transform(Object arg) {
		AttributeList org = (AttributeList) arg;
		MOID moid = (MOID) org.getValue("Id");
		MoAttributeList result = new MoAttributeList(moid, org);
		// A missing endpoint attribute is built by DADXC.joinAndReplace. When it is present, its
		// separate Slot, Port and CBKLM attributes are removed instead.
		for (String id : tpIds) {
			if (result.getAttribute(id) == null) {
				DADXC.joinAndReplace(id, result);
			} else {
				result.removeAttribute(id + "Slot");
				result.removeAttribute(id + "Port");
				result.removeAttribute(id + "CBKLM");
			}
		}

		ManagementServer ms = context.getManagementServer();
		try {
			if (result.getAttribute("Layer") == null) {
				Object layer = ms.getAttribute(moid, "Layer");
				result.add("Layer", layer);
			}
		} catch (InstanceNotFoundException e) {
			// An unregistered object is created from the original row and the read is retried
			// once. Any remaining failure is only logged, and the row is returned without Layer.
			new MBeanCreateClosure(context).execute(org);
			try {
				Object layer = ms.getAttribute(moid, "Layer");
				result.add("Layer", layer);
			} catch (Exception e1) {
				Logger.getLogger().warn("Failed getting layer from " + moid, e1);
			}
		} catch (Exception e) {
			Logger.getLogger().warn("Failed getting layer from " + moid, e);
		}
		return result;
	}
}
