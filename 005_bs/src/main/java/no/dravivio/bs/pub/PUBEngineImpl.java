/*
 * A workflow engine for publishing files: it installs a PUBModel, builds an HTML summary of the
 * chosen files and destination, and decides activity states from the model's attributes.
 */
package no.dravivio.bs.pub;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import no.dravivio.common.ResourceDescriptor;
import no.dravivio.common.msg.SystemException;
import no.dravivio.im.common.wfm.Activity;
import no.dravivio.im.common.wfm.oldimpl.WFEngineImpl;
import no.dravivio.mgt.MBeanException;

public class PUBEngineImpl extends WFEngineImpl implements PUBEngine {


	public PUBEngineImpl() {
		super();
		try {
			// If the model cannot be built, the error is only logged and the engine is left
			// without its model.
			PUBModel model = new PUBModel();
			model.setManagementServer(getManagementServer());
			setModel(model);
		} catch (MBeanException e) {
			log.error("Could not instantiate End2EndModel", e);
		}
	}

	/*
	 * Here we need to create an HTML representation of the attributes content
	*/
	public String getModificationSummary() {
		StringBuffer sb = new StringBuffer();
		sb.append("<html><body><b>Source Files</b>");
		// Expects the source list to hold File objects and the destination to be a
		// ResourceDescriptor; other types throw ClassCastException.
		List srcList = (List) getAttribute(ATT_SOURCE_LIST).getValue();
		Iterator it = srcList.iterator();
		while (it.hasNext()) {
			File file = (File) it.next();
			sb.append("<br>");
			sb.append(file.toString());
		}
		sb.append("<br><br><b>Destination</b>");
		ResourceDescriptor rd = (ResourceDescriptor) getAttribute(ATT_DESTINATION_DIR).getValue();
		sb.append("<br>");
		sb.append(rd.getURL().toString());
		sb.append("</body></html>");
		return sb.toString();
	}


	public String getProcessDefinitionName() {
		return "PUB";
	}

	public Class[] getSupportedModels() {
		Class[] cls = { PUBModel.class };
		return cls;
	}

	public void set(String id, Object value) throws SystemException {
		super.set(id, value);
	}

	public void validate(Activity act) {
		String actId = act.getId();
		if (actId.equals(ACT_SOURCE)) {
			List l = (List) getAttribute(ATT_SOURCE_LIST).getValue();
			// A non-empty source list completes the activity; an empty one sets it back to ENABLED
			// and disables every activity after it.
			if (l.size() > 0) {
				act.setState("OK");
			} else {
				act.setState("ENABLED");
				disableAllActivitiesAfterActivity(act.getId());
			}
			
		} else if (actId.equals(ACT_DESTINATION)) {
			// Any set destination counts as OK; otherwise the default validation decides.
			if (isAttributeSet(ATT_DESTINATION_DIR)) {
				act.setState("OK");
			} else {
				super.validate(act);
			}
		} else {
			super.validate(act);
		}
	}

}
