/*
 * Keeps, per helper instance, a map from caller-chosen local ids to problem MOIDs, so each local
 * id registers at most one problem through ProblemHelper. A repeated createProblem call for a
 * known id returns the stored MOID and creates nothing. removeProblem drops the entry, reads the
 * problem's SourceId and Description from the management server to build a message, and sends it
 * to the optional logger and feedback. It then removes the problem's relations and deletes it.
 * Every access to the map is synchronized on the map itself.
 */
package no.dravivio.im.common.problem;

import java.util.HashMap;
import java.util.Map;

import no.dravivio.common.Logger;
import no.dravivio.common.msg.ApplicationException;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.MoOperationList;
import no.dravivio.im.common.feedback.FeedbackAttributes;
import no.dravivio.im.common.feedback.IMultiStatusFeedback;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.AttributeList;
import no.dravivio.mgt.MBeanException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.ManagementServer;

public class LocalProblemHelper {
	private ManagementServer ms;
	/**
	 * Raw map from local id String to problem MOID; reads and writes happen only while holding its
	 * own monitor.
	 */
	private Map problemMap = new HashMap();
	private String name;
	private Logger log;
	
	public LocalProblemHelper(String name, ManagementServer ms) {
		this.name = name;
		this.ms = ms;
		// The check runs after the fields are assigned, but throwing still aborts construction, so
		// a usable helper always has a server.
		if (null == ms) throw new ApplicationException(0, "Must specify management server!");
	}

	public LocalProblemHelper(String name, ManagementServer ms, Logger log) {
		this(name, ms);
		this.log = log;
	}

	public MOID createProblem(
			String localId,
			MOID root,
			String description,
			String details,
			AxxEnum category, 
			AxxEnum impact, 
			IValidationHandler validationHandler, 
			MoOperationList fixOps) {
		// Passes no feedback, so only the logger, if one was given, sees the registration message.
		return createProblem(localId, root, description, details, category, impact, validationHandler, fixOps, null, null);
	}
	
	public MOID createProblem(
			String localId,
			MOID root,
			String description,
			String details,
			AxxEnum category, 
			AxxEnum impact, 
			IValidationHandler validationHandler, 
			MoOperationList fixOps,
			IMultiStatusFeedback fb,
			FeedbackAttributes curFats) {
		MOID rc = null;

		// The lock is held across ProblemHelper.createProblem, so two threads with the same
		// localId cannot both create a problem; the lock order is this map, then the ProblemHelper
		// class.
		synchronized (problemMap) {
			rc = (MOID) problemMap.get(localId);
			if (null == rc) {
				rc = ProblemHelper.createProblem(
								root, 
								description, 
								details, 
								category, 
								impact, 
								validationHandler, 
								fixOps);
				// The entry is stored only after creation returned; if createProblem throws,
				// nothing is recorded and the same localId can be tried again.
				problemMap.put(localId, rc);
				
				StringBuffer buf = new StringBuffer();
				buf.append("Problem registered on ");
				buf.append(IMUtil.getInstance().getLabel(root));
				buf.append(": ");
				buf.append(description);
				buf.append(null != details? "\nDetails: " + details : "");
				buf.append("\nCategory : ");
				buf.append(category.getLabel());
				buf.append("\nImpact   : ");
				buf.append(impact.getLabel());
				
				if (null != log) {
					log.info(buf.toString());
				}
				// Feedback is sent only when both fb and curFats are given; curFats' text is
				// overwritten and reported under curFats' own id.
				if (null != fb && null != curFats) {
					curFats.setText(buf.toString());
					fb.updateFeedback(curFats.getId(), curFats);
				}
				
			}
		}
		return rc;
	}
	

	public MOID getProblem(String localId) {
		synchronized (problemMap) {
			return (MOID) problemMap.get(localId);
		}
	}

	public void removeProblem(String localId) {
		removeProblem(localId, null, null);
	}

	public void removeProblem(String localId, IMultiStatusFeedback fb, FeedbackAttributes curFats) {
		MOID probMoid;
		synchronized (problemMap) {
			// Only the map removal happens under the lock, so the server calls below do not block
			// other users of the map.
			probMoid = (MOID) problemMap.remove(localId);
		}
		// An unknown or already removed localId makes this call a no-op.
		if (null != probMoid) {
			
			StringBuffer buf = new StringBuffer();
			// Attributes are fetched from the server only when a logger or feedback will read the
			// message.
			if (null != log || (null != fb && null != curFats)) {
				try {
					AttributeList atts = ms.getAttributes(probMoid, new String[] {"SourceId", "Description"});
					buf.append("Problem cleared from ");
					buf.append(IMUtil.getInstance().getLabel((MOID)atts.getValue("SourceId")));
					buf.append(": ");
					buf.append(atts.getValue("Description"));
				}
				catch (MBeanException me) {
					// On MBeanException the message falls back to the MOID and the error text, and
					// the problem is still removed below.
					buf.append("Problem removed (" + probMoid + ") but exception occured during getAttributes(): " + me.getMessage());
				}
			}
			if (null != log) {
				log.info(buf.toString());
			}
			if (null != fb && null != curFats) {
				curFats.setText(buf.toString());
				fb.updateFeedback(curFats.getId(), curFats);
			}
			
			// Relations are removed before the problem MBean is deleted.
			ProblemHelper.removeProblemRelations(probMoid);
			ms.delete(probMoid);
		}
	}
	
	public boolean containsProblem(String localId) {
		synchronized (problemMap) {
			return null != problemMap.get(localId);
		}
	}
	
	public String toString() {
		// The identity hash tells apart helpers that share a name.
		return "LocalProblemHelper[" + name + ", containing " + problemMap.size() + " problems]@" + System.identityHashCode(this);
	}
}
