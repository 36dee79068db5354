/*
 * Maintains a Swing tree of domains, network elements and remote modules, sorted by label under a
 * hidden root, and also exposes it as a flat preorder list for list and combo views. The
 * constructor registers one listener with MgtUtil for domain, NE and sub-module events, then loads
 * all domains and afterwards all NE roots. Later add and remove events go through addElement and
 * removeElement. Each insertion passes the equipment-type filter, is skipped if the node already
 * exists, and lands under its domain or NE parent. DomainNeModelListener objects are then told the
 * flat preorder index. The size counter is kept in step with inserts and removals, and cleanUp
 * detaches the MgtUtil listener.
 */
package no.dravivio.client.appl.nl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.tree.DefaultTreeModel;

import no.dravivio.bs.BSLookup;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.client.util.NeListener;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.coreim.domain.Domain;
import no.dravivio.coreim.domain.UnmanagedDomain;
import no.dravivio.im.util.IMUtil;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.relation.RelationNotFoundException;
import no.dravivio.mgt.relation.RelationResult;
import no.dravivio.mgt.relation.RelationService;

/**
 * This object implements a tree model to be used in lists and combos for
 * displaying Domains, Modules and Network Elements.
 */
class DomainNeTreeModel extends DefaultTreeModel implements ICleanUp {
	private static final long serialVersionUID = 8674874842956080883L;
	private Logger log = Logger.getLogger(DomainNeTreeModel.class);
	/**
	 * Null disables all filtering in isAcceptedElement.
	 */
	private String[] equipmentTypes;
	/**
	 * Consulted only when equipmentTypes is non-null.
	 */
	private boolean remoteModulesAccepted;

	/**
	 * Counts nodes below the root; addSorted increments it and removeElement decrements it once
	 * per removed node, so getSize need not walk the tree.
	 */
	int size = 0;

	/**
	 * Created lazily by addListener; null means nobody is registered, which both notification
	 * loops check.
	 */
	ArrayList listeners;

	/**
	 * The same instance is registered for three event kinds and must be the one passed to the
	 * removal calls in cleanUp.
	 */
	private NeListener neListener = new NeListener() {
		public void addNe(MOID ne) {
			addElement(ne);
		}

		public void removeNe(MOID ne) {
			removeElement(ne);
		}
	};

	public DomainNeTreeModel() {
		this(null);
	}

	/**
	 * Creates a model containing only elements of the given equipment types
	 * (all elements if null).
	 */
	public DomainNeTreeModel(String[] equipmentTypes) {
		this(equipmentTypes, true);
	}

	public DomainNeTreeModel(String[] equipmentTypes, boolean remoteModulesAccepted) {
		// The root has a null moid and level -1; every scan skips it as the first preorder
		// element, so it is never matched or listed.
		super(new DomainNeNode(null, -1));
		this.equipmentTypes = equipmentTypes;
		this.remoteModulesAccepted = remoteModulesAccepted;
		MgtUtil.getInstance().addSubModuleListener(neListener);
		MgtUtil.getInstance().addNeListener(neListener);
		MgtUtil.getInstance().addDomainListener(neListener);
		// Domains are added before NE roots so the NE loop can find each NE's domain node already
		// in the tree.
		MOIDList list = MgtUtil.getInstance().getAllDomains();
		for (int i = 0; i < list.size(); i++) {
			MOID moid = list.getMOID(i);
			GUIMOID guiMoid = GUIMOID.getInstance(moid);
			addElement(guiMoid);
		}
		list = BSLookup.getNeRoots();
		for (int i = 0; i < list.size(); i++) {
			MOID moid = list.getMOID(i);
			GUIMOID guiMoid = GUIMOID.getInstance(moid);
			addElement(guiMoid);
		}
	}

	/**
	 * Returns the first preorder match or null; equals is called on the node's moid, whereas
	 * findElement calls it on the argument.
	 */
	public DomainNeNode findNe(MOID moid) {
		DomainNeNode node = (DomainNeNode) getRoot();
		int ccnt = node.getChildCount();
		if (ccnt > 0) {
			Enumeration enumerator = node.preorderEnumeration();
			enumerator.nextElement(); // first is the root node
			while (enumerator.hasMoreElements()) {
				node = (DomainNeNode) enumerator.nextElement();
				if (node.getMoid().equals(moid)) {
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * Returns a list of MOIDs representing the given node and all its sub
	 * nodes (childs).
	 */
	public MOIDList getNEList(DomainNeNode fromNode) {
		// Matching is by reference to fromNode; the result holds fromNode itself followed by its
		// descendants in preorder, or is empty if fromNode is not in this tree.
		MOIDList list = new MOIDList();
		DomainNeNode node = (DomainNeNode) getRoot();
		int ccnt = node.getChildCount();
		if (ccnt > 0) {
			Enumeration enumerator = node.preorderEnumeration();
			enumerator.nextElement(); // first is the root node
			while (enumerator.hasMoreElements()) {
				node = (DomainNeNode) enumerator.nextElement();
				if (node == fromNode) {
					Enumeration e = node.preorderEnumeration();
					while (e.hasMoreElements()) {
						node = (DomainNeNode) e.nextElement();
						list.add(node.getMoid());
					}
					return list;
				}
			}
		}
		return list;
	}

	public void addListener(DomainNeModelListener listener) {
		if (listeners == null) {
			listeners = new ArrayList();
		}
		listeners.add(listener);
	}

	public void removeListener(DomainNeModelListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Index counts preorder nodes excluding the root, so 0 is the first top-level node; an
	 * out-of-range index returns null after a full linear walk.
	 */
	public Object getElementAt(int index) {
		DomainNeNode node = (DomainNeNode) getRoot();
		int ccnt = node.getChildCount();
		if (ccnt > 0) {
			Enumeration enumerator = node.preorderEnumeration();
			enumerator.nextElement(); // first is the root node
			for (int cnt = 0; enumerator.hasMoreElements(); cnt++) {
				node = (DomainNeNode) enumerator.nextElement();
				if (cnt == index) {
					return node;
				}
			}
		}
		return null;
	}

	public int getSize() {
		return size;
	}

	public DomainNeNode findElement(MOID ne) {
		DomainNeNode root = (DomainNeNode) getRoot();
		int ccnt = root.getChildCount();
		if (ccnt > 0) {
			Enumeration enumerator = root.preorderEnumeration();
			enumerator.nextElement(); // first is the root node
			while (enumerator.hasMoreElements()) {
				DomainNeNode node = (DomainNeNode) enumerator.nextElement();
				if (ne.equals(node.getMoid())) {
					return node;
				}
			}
		}
		return null;
	}

	private void addSorted(DomainNeNode parent, DomainNeNode newNode,
			int parentIdx) {
		// Finds the first child whose label sorts after the new one (String.compareTo,
		// case-sensitive), so equal labels go after existing ones; children "A","C" with new "B"
		// give i = 1.
		int ccnt = parent.getChildCount();
		GUIMOID newMoid = (GUIMOID) newNode.getMoid();
		int i = 0;
		for (i = 0; i < ccnt; i++) {
			DomainNeNode d = (DomainNeNode) parent.getChildAt(i);
			GUIMOID moid = (GUIMOID) d.getMoid();
			if (moid.getLabel().compareTo(newMoid.getLabel()) > 0) {
				break;
			}
		}
		parent.insert(newNode, i);
		size++;
		// Adds the full subtree size of every earlier sibling to the parent's offset to get the
		// new node's flat preorder position.
		int flatIdx = parentIdx;
		for (int j = 0; j < i; j++) {
			Enumeration e = ((DomainNeNode) parent.getChildAt(j)).preorderEnumeration();
			while (e.hasMoreElements()) {
				e.nextElement();
				flatIdx++;
			}
		}
		if (listeners != null) {
			for (Iterator it = listeners.iterator(); it.hasNext();) {
				DomainNeModelListener listener = (DomainNeModelListener) it
						.next();
				// Listeners get the parent's flat position plus the nodes of all earlier siblings
				// and their descendants. For example, a parent found at position 3 passes
				// parentIdx 4, and insertion after two leaf children reports index 6.
				listener.modelAdd(flatIdx, newNode);
			}
		}
	}

	private boolean isAcceptedElement(MOID moid) {
		if (equipmentTypes != null) {
			// Remote modules are checked against the flag before any equipment-type lookup.
			if (isRemoteModule(moid) && !remoteModulesAccepted) {
				return false;
			}
			if(!(moid instanceof GUIMOID)){
				moid = GUIMOID.getInstance(moid);
			}
			// An element is accepted only if its equipment type exactly equals one of the listed
			// strings; an empty array rejects everything.
			String eType = MgtUtil.getInstance().getMgtService().getEquipmentType(moid.getResourceId());
			for (int i = 0; i < equipmentTypes.length; i++) {
				String s = equipmentTypes[i];
				if (s.equals(eType)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	private void addElement(MOID ne) {
		// Wrapping first means both the filter and the duplicate check see a GUIMOID.
		ne = GUIMOID.getInstance(ne);
		if (!isAcceptedElement(ne)) {
			return;
		}
		if (findElement(ne) != null) {
			return;
		}
		// Domains always go directly under the root at level 0 with parent offset 0.
		if (isDomain(ne)) {
			DomainNeNode node = (DomainNeNode) getRoot();
			DomainNeNode newNode = new DomainNeNode(ne, 0);
			addSorted(node, newNode, 0);
		} else if (isRemoteModule(ne)) {
			DomainNeNode root = (DomainNeNode) getRoot();
			int ccnt = root.getChildCount();
			if (ccnt > 0) {
				Enumeration enumerator = root.preorderEnumeration();
				enumerator.nextElement(); // first is the root node
				int pos = 0;
				while (enumerator.hasMoreElements()) {
					DomainNeNode node = (DomainNeNode) enumerator
							.nextElement();
					if (node.getMoid().getResourceId().equals(
							ne.getResourceId())) {
						DomainNeNode newNode = new DomainNeNode(ne, 2);
						addSorted(node, newNode, pos + 1);
						return;
					}
					pos++;
				}
			}
		} else if (isNe(ne)) {
			// An NE with an accepted domain becomes a level-1 child of that domain's node, and
			// nothing is inserted if that node is absent. An NE without an accepted domain goes to
			// the top level at level 0.
			MOID domainMoid = getDomainFor(ne);
			DomainNeNode root = (DomainNeNode) getRoot();
			if (domainMoid != null && isAcceptedElement(domainMoid)) {
				int ccnt = root.getChildCount();
				if (ccnt > 0) {
					Enumeration enumerator = root.preorderEnumeration();
					enumerator.nextElement(); // first is the root node
					int pos = 0;
					while (enumerator.hasMoreElements()) {
						DomainNeNode node = (DomainNeNode) enumerator
								.nextElement();
						if (domainMoid.equals(node.getMoid())) {
							DomainNeNode newNode = new DomainNeNode(ne, 1);
							addSorted(node, newNode, pos + 1);
							// Its remote modules are added only after the NE itself, so the
							// resource-id search in addElement can find it.
							addSubModules(newNode);
							return;
						}
						pos++;
					}
				}
			} else {
				DomainNeNode newNode = new DomainNeNode(ne, 0);
				addSorted(root, newNode, 0);
				addSubModules(newNode);
			}
		}
	}

	private void addSubModules(DomainNeNode node) {
		// A null list means the element has no remote modules.
		MOIDList list = IMUtil.getInstance().getRemoteModules(
				node.getMoid());
		if (list != null) {
			for (Iterator i = list.iterator(); i.hasNext();) {
				MOID remoteModule = (MOID) i.next();
				addElement(remoteModule);
			}
		}
	}

	private void removeElement(MOID ne) {
		ne = GUIMOID.getInstance(ne);
		DomainNeNode root = (DomainNeNode) getRoot();
		int ccnt = root.getChildCount();
		if (ccnt > 0) {
			Enumeration enumerator = root.preorderEnumeration();
			enumerator.nextElement(); // first is the root node
			// pos is the matched node's flat preorder index, counted before anything is removed.
			int pos = 0;
			while (enumerator.hasMoreElements()) {
				DomainNeNode node = (DomainNeNode) enumerator.nextElement();
				if (ne.equals(node.getMoid())) {
					// remove child nodes
					if (node.getChildCount() > 0) {
						// Iterates over a copy because each recursive removal changes the children
						// being enumerated. Children lie after the node in preorder, so removing
						// them first leaves pos valid.
						ArrayList copy = Collections.list(node.children());
						for (Iterator i = copy.iterator(); i.hasNext();) {
							removeElement(((DomainNeNode) i.next()).getMoid());
						}
					}
					DomainNeNode parent = (DomainNeNode) node.getParent();
					// If no node matches, the method returns without changing anything or
					// notifying listeners.
					parent.remove(node);
					size--;
					if (listeners != null) {
						for (Iterator it = listeners.iterator(); it.hasNext();) {
							DomainNeModelListener listener = (DomainNeModelListener) it
									.next();
							// Listeners get the former parent because the node is already detached
							// at this point.
							listener.modelRemove(pos, node, parent);
						}
					}
					return;
				}
				pos++;
			}
		}
	}

	private void removeNode(DomainNeNode node, int pos) {
	}

	/**
	 * Returns true if the given moid (NE) represents a domain
	 */
	public boolean isDomain(MOID ne) {
		//A dirty hack, but works for now...
		return ne.getClassname().endsWith(".Domain") || ne.getClassname().endsWith(".UnmanagedDomain");
	}

	public boolean isRemoteModule(MOID ne) {
		// True on either the object-id prefix or one of the two class-name suffixes.
		return ne.getObjectId().getId().startsWith("remModule:") || ne.getClassname().endsWith(".AXX10") || ne.getClassname().endsWith(".AXX11");
	}

	/**
	 * Returns true if the given moid (NE) represents neither a domain nor a
	 * module
	 */
	public boolean isNe(MOID ne) {
		// Anything that is neither a domain nor a remote module counts as an NE.
		return !isDomain(ne) && !isRemoteModule(ne);
	}

	/**
	 * Only detaches from MgtUtil; the tree, size and model listeners are left as they are.
	 */
	public void cleanUp() {
		MgtUtil.getInstance().removeNeListener(neListener);
		MgtUtil.getInstance().removeSubModuleListener(neListener);
		MgtUtil.getInstance().removeDomainListener(neListener);
	}

	/**
	 * Returns the moid itself if its class is exactly Domain or UnmanagedDomain. Otherwise it
	 * resolves the NE through MgtUtil, asks the relation service for MBeans related to it as
	 * "parent" of the "child" role, and returns the first one of either domain class. It returns
	 * null if there is no NE or no domain parent, or if the lookup throws, in which case the error
	 * is logged.
	 */
	public MOID getDomainFor(MOID moid) {
		MOID result = null;
		String moidClass = moid.getClassname();
		if (moidClass.equals(Domain.class.getName())
				|| moidClass.equals(UnmanagedDomain.class.getName())) {
			result = moid;
		} else {
			MOID neMoid = MgtUtil.getInstance().getNe(moid);
			if (neMoid != null) {
				RelationService relService = null;
				try {
					relService = MgtUtil.getInstance().getRelationService();
					RelationResult[] rels = relService.getReferencedMBeans(
							null, "child", neMoid,
							"parent", null);

					for (int i = 0; i < rels.length; i++) {
						RelationResult result2 = rels[i];
						MOID parent = result2.getMOID();
						String parentClass = parent.getClassname();
						if (parentClass.equals(Domain.class.getName())
								|| parentClass.equals(UnmanagedDomain.class
										.getName())) {
							result = parent;
							break;
						}
					}
				} catch (RelationNotFoundException e) {
					log.error("Failed looking up domain for " + moid, e);
				}
			}
		}
		return result;
	}

	/**
	 * Collects every node below the root in preorder; with excludeDomains set, nodes that isDomain
	 * recognises are left out.
	 */
	public MOIDList getCompleteList(boolean excludeDomains) {
		MOIDList list = new MOIDList();
		DomainNeNode root = (DomainNeNode) getRoot();
		int ccnt = root.getChildCount();
		if (ccnt > 0) {
			Enumeration enumerator = root.preorderEnumeration();
			enumerator.nextElement(); // first is the root node
			int pos = 0;
			while (enumerator.hasMoreElements()) {
				DomainNeNode node = (DomainNeNode) enumerator.nextElement();
				if(!excludeDomains || !isDomain(node.getMoid())){
					list.add(node.getMoid());
				}
			}
		}
		return list;
	}
}
