package no.dravivio.im.AXXEDGE.sdh;

import java.util.Collections;
import java.util.HashMap;

import no.dravivio.common.msg.RemoteException;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.query.AnyElement;
import no.dravivio.mgt.query.Loader;
import no.dravivio.mgt.query.QueryPath;
import no.dravivio.mgt.query.QueryPathElement;

import org.apache.log4j.Category;

/**
 * Keeps NIM children in the model matched to what the NE reports for each supported structure.
 */
public class NIMSynchLoader extends Loader {

	private static Category cat = Category.getInstance("im.AXXEDGE.sdh.NIMSynchLoader");

	private static final String SDH_AU44C_CLASS = "no.dravivio.im.AXXEDGE.sdh.AU44c";
	private static final String SDH_AU4_CLASS = "no.dravivio.im.AXXEDGE.sdh.AU4";
	private static final String SDH_TU3_CLASS = "no.dravivio.im.AXXEDGE.sdh.TU3";
	private static final String SDH_TU12_CLASS = "no.dravivio.im.AXXEDGE.sdh.TU12";
	private static final String SDH_NIM_CLASS = "no.dravivio.im.AXXEDGE.sdh.NonIntrusiveMonitor";
	private static final String SDH_VC4_CLASS = "no.dravivio.im.AXXEDGE.sdh.VC4";

	private static final String NIM_TEST = "RowStatus";

	/* the parent/nim pairs */
	private final HashMap CONTEXT_MAP = new HashMap();
	/**
	 * Holds two key kinds: context to parent class, and context plus "OID" to parent id prefix.
	 */
	private final HashMap PARENT_MAP;
	{
		CONTEXT_MAP.put(SDH_AU44C_CLASS, "<AU44c>");
		CONTEXT_MAP.put(SDH_AU4_CLASS, "<AU4>");
		CONTEXT_MAP.put(SDH_TU3_CLASS, "<TU3>");
		CONTEXT_MAP.put(SDH_TU12_CLASS, "<TU12>");
		PARENT_MAP = new HashMap();
		PARENT_MAP.put("<AU44c>", SDH_AU44C_CLASS);
		PARENT_MAP.put("<AU4>", SDH_AU4_CLASS);
		PARENT_MAP.put("<TU3>", SDH_TU3_CLASS);
		PARENT_MAP.put("<TU12>", SDH_TU12_CLASS);
		PARENT_MAP.put("<AU44c>" + "OID", "au44c");
		PARENT_MAP.put("<AU4>" + "OID", "au4");
		PARENT_MAP.put("<TU3>" + "OID", "tu3");
		PARENT_MAP.put("<TU12>" + "OID", "tu12");
	}

	public NIMSynchLoader() {
		super();
		init();
	}

	/**
	 * add this class as the loader for the 4 supported structures and as the
	 * 'injector' for the nim propagator
	 */
	public void init() {
		registerPattern(SDH_AU4_CLASS, SDH_VC4_CLASS);
		registerPattern(SDH_AU44C_CLASS, SDH_NIM_CLASS);
		registerPattern(SDH_AU4_CLASS, SDH_NIM_CLASS);
		registerPattern(SDH_TU3_CLASS, SDH_NIM_CLASS);
		registerPattern(SDH_TU12_CLASS, SDH_NIM_CLASS);
		registerPattern(SDH_AU44C_CLASS, null);
		registerPattern(SDH_AU4_CLASS, null);
		registerPattern(SDH_TU3_CLASS, null);
		registerPattern(SDH_TU12_CLASS, null);
		registerPattern(SDH_AU44C_CLASS);
		registerPattern(SDH_AU4_CLASS);
		registerPattern(SDH_TU3_CLASS);
		registerPattern(SDH_TU12_CLASS);
		registerPattern(SDH_NIM_CLASS);
	}

	/**
	 * special query method - return an empty list if we are trying to query a
	 * FilterNIM
	 */
	public synchronized MOIDList queryMBeans(QueryPath query) {
		MOID containerMoid = query.getQueryPathElements()[0].getElementMOID();

		/*
		 * first check for a direct nimXXX query ; otherwise see if we have a
		 * difference between nim and model for the provided container.
		 */
		if (containerMoid.getClassname().equals(SDH_NIM_CLASS)) {
			// A query aimed at a NIM is redirected to its parent structure and returns nothing
			// itself.
			queryParent(containerMoid);
			return new MOIDList();
		}

		// other wise this is the attempt to load nim children; check
		boolean[] nimStatus = getNimStatus(containerMoid);
		// Index 0 is "modelled", index 1 is "on NE". A NIM present only in the model is removed;
		// one present only on the NE is created.
		if (nimStatus[0] != nimStatus[1]) {
			if (nimStatus[0]) {
				unloadNim(containerMoid);
			} else {
				loadNim(containerMoid);
			}
		}

		// return the actual list based on current node status
		return getChildren(containerMoid);
	}

	/**
	 * create a query on the parent container of a queried NIM object to update
	 * the state of nim
	 */
	private void queryParent(MOID nimMoid) {
		// An unknown context yields a null class and the id prefix "null".
		String parentClass = ((String) PARENT_MAP.get(nimMoid.getContext()));
		String parentOID = ((String) PARENT_MAP.get(nimMoid.getContext() + "OID"));

		// construct parent id (parent.parentid == NIM.id)
		String index = nimMoid.getObjectId().toString();
		// This keeps the colon, unlike getNimStatus. Object id "x:7" gives ":7", so "<AU4>" leads
		// to the parent id "au4:7". Without a colon, substring(-1) throws.
		index = index.substring(index.indexOf(":"));

		MOID parentMoid = new MOID(parentClass, parentOID + (index), nimMoid.getResourceId());
		QueryPathElement[] paths = new QueryPathElement[2];
		paths[0] = new QueryPathElement(null, null, null, parentMoid, null);
		paths[1] = new AnyElement();
		QueryPath path = new QueryPath(paths);
		resource.queryMBeans(path);
	}

	/**
	 * inspect the node status of the provided root
	 */
	private boolean[] getNimStatus(MOID root) {
		boolean hasNim = false;
		MOIDList children = getChildren(root);
		for (int i = 0; i < children.size() && !hasNim; i++) {
			if (children.getMOID(i).getClassname().equals(SDH_NIM_CLASS))
				hasNim = true;
		}

		boolean shouldHaveNim = false;
		String nimContext = (String) CONTEXT_MAP.get(root.getClassname());
		if (nimContext == null) {
			cat.error("No NIM context for " + root.getClassname());
			// Unsupported classes report no difference, so nothing is loaded or unloaded.
			return new boolean[] { false, false };
		}
		String index = root.getObjectId().toString();
		// Drops the colon. For "au4:7" this gives "7", and the ghost context becomes "<AU4>nim:7".
		index = index.substring(index.indexOf(":") + 1); // construct NM.id
		MOID ghost = new MOID(SDH_NIM_CLASS, nimContext + "nim:" + index, root.getResourceId());
		try {
			// An NE read failure leaves shouldHaveNim false.
			shouldHaveNim = resource.getAttribute(ghost, NIM_TEST, true) != null;
		} catch (RemoteException re) {
		}

		return new boolean[] { hasNim, shouldHaveNim };
	}

	/**
	 * clear any instance of a nim beneath the provided root
	 */
	private void unloadNim(MOID root) {
		MOIDList children = getChildren(root);

		for (int i = 0; i < children.size(); i++) {
			if (children.getMOID(i).getClassname().equals(SDH_NIM_CLASS))
				remove(Collections.singletonList(children.getMOID(i)));
		}
	}

	/**
	 * create a new ghost under the provided root
	 */
	private void loadNim(MOID root) {
		String nimContext = ((String) CONTEXT_MAP.get(root.getClassname()));
		if (nimContext == null) {
			// Execution continues after the log, giving the context prefix "null".
			cat.error("No NIM context for " + root.getClassname());
		}
		String index = root.getObjectId().toString();
		index = index.substring(index.indexOf(":") + 1); // construct NM.id
		MOID ghost = new MOID(SDH_NIM_CLASS, nimContext + "nim:" + index, root.getResourceId());
		MOID nim = null;
		try {
			// If create fails, the relation is skipped. Either failure is only logged.
			nim = resource.getContainerDB().create(ghost, null, null).getId();
			addRelation(root, nim);
		} catch (Exception ex) {
			cat.error("Exception caught when loading NIM", ex);
		}
	}
}
