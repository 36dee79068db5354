package no.dravivio.client.appl.mgttree;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.client.util.StateListenerManager;
import no.dravivio.common.Env;
import no.dravivio.common.IContextProvider;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

import org.apache.commons.collections.CollectionUtils;

/**
 *
 * <p>Title: MOIDTreeNode</p>
 *
 * <p>Description: This class represents a node in the ManagementTree. The node
 * displays the MOID label and icon, and executes the correct queries to build a
 * sub tree of nodes with MOIDs in the tree if the user clicks on the plus sign
 * in front of the node.
 * </p>
 */
public class MOIDTreeNode extends DefaultMutableTreeNode implements IContextProvider, Comparable {
	private static Icon waitIcon = ResourceService.getInstance().getImage("Busy.gif");
	private static Icon rootIcon = ResourceService.getInstance().getImage("appl/ManagementTree.gif");

	private ManagementTreeQueryNode qNode;
	private String label = "";
	private Icon icon;
	private GUIMOID oi;
	private boolean valid = false;
	/**
	 * Volatile because ExpandToThread polls it from its own thread.
	 */
	private volatile boolean refreshing = false;
	private boolean markedForRefresh = false;
	private boolean hilighted = false;


	public MOIDTreeNode(String label, MOID oi, ManagementTreeQueryNode qNode) {
		super();
		this.qNode = qNode;
		this.label = label;
		setMOID(oi);
	}

	public MOIDTreeNode(String label, Icon icon) {
		super();
		this.label = label;
		this.icon = icon;
	}

	public void setMOID(MOID oi) {
		this.oi = GUIMOID.getInstance(oi);
	}

	/**
	 * Get context from this element. The context is used e.g. when replacing
	 * wildcards in the script engine.
	 */
	public String getContext(String id) {
		if (oi != null)
			return oi.getContext(id);
		else
			return null;
	}

	/**
	 * Get the query node used to query for new nodes.
	 */
	public ManagementTreeQueryNode getQueryNode(){
		return qNode;
	}

	/**
	 * Get list with all children
	 */
	public MOIDList queryAllNodes() {
		return queryAllNodes(null);
	}

	public MOIDList queryAllNodes(ArrayList qNodes) {
		return qNode.queryAllNodes(oi,qNodes);
	}

	/**
	 * Invalidates the current node, replaces its children with a "Please wait"
	 * label. The children are then queried when the node is opened in the tree
	 * view.
	 */
	public boolean invalidate() {
		// Only a valid node is emptied, so repeated calls add no second placeholder. The result is
		// always true.
		if (valid) {
			if (getChildCount()>0)
				removeAllChildren();
			add(new MOIDTreeNode("Please wait...", waitIcon));
			valid = false;
		}
		return !valid;
	}

	/**
	 * Runs on the event thread. It inserts and reports the new nodes, removes the stale children and
	 * finally clears refreshing.
	 */
	class SafeRemove implements Runnable {
		ManagementTreeModel model;
		ArrayList l;
		int[] indexes;
		Collection c;
		ArrayList nodeList;

		public SafeRemove(ManagementTreeModel model, ArrayList nodeList, Collection c, ArrayList l, int[] indexes) {
			this.model = model;
			this.nodeList = nodeList;
			this.c = c;
			this.l = l;
			this.indexes = indexes;
		}

		public void run() {
			// A merge that assumes the existing children are sorted. j carries on from the previous
			// insert. For children [B,D] and new [A,C]: A goes in at 0; then C passes A and B, stops
			// at D and goes in at 2, giving [A,B,C,D] with indexes {0,2}. Later inserts land further
			// on, so recorded indexes stay valid.
			int j = 0;
			for (int i = 0; i < l.size(); i++) {
				MOIDTreeNode node = (MOIDTreeNode) l.get(i);
				for (; j < children.size(); j++) {
					MOIDTreeNode child = (MOIDTreeNode) children.elementAt(j);
					if (child.compareTo(node) > 0) {
						break;
					}
				}
				indexes[i] = j;
				insert(node, j);
				j++;
			}
			if (!l.isEmpty())
				model.nodesWereInserted(MOIDTreeNode.this, indexes);
			// CollectionUtils.subtract compares with equals, which these nodes inherit from
			// Object. Only instances reused from the cache survive, so without the cache every old
			// child, including the placeholder, is removed.
			Collection removed = CollectionUtils.subtract(children, nodeList);

			final ArrayList list = new ArrayList(removed);
			Collections.sort(list);
			int cnt = 0;

			// Indexes are taken before removal so they match the positions reported to the model.
			final int[] indexes = new int[list.size()];
			for (Iterator i = list.iterator(); i.hasNext();) {
				MOIDTreeNode node = (MOIDTreeNode) i.next();
				indexes[cnt++] = MOIDTreeNode.this.getIndex(node);
			}
			try {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						for (Iterator i = list.iterator(); i.hasNext();) {
							MOIDTreeNode node = (MOIDTreeNode) i.next();
							MOIDTreeNode.this.remove(node);
						}
						if (!list.isEmpty()) {
							model.nodesWereRemoved(MOIDTreeNode.this, indexes, list.toArray());
						}

						refreshing = false;
					}
				});
			} catch (Exception e) {
			}

		}
	}



	/**
	 * Refresh this MOID node, if no children yet, this method will query the
	 * database and build the children for this node.
	 */
	public void refresh(final ManagementTreeModel model) {
		// Calls made while a refresh is running are ignored.
		if (!refreshing) {
			boolean awtRemove = false;
			refreshing = true;

			//only refresh the state if the overlay flag is set to true

			if (oi!=null) { //oi can be null!
				//refresh the state of this MOID through the state listener manager
				String neType = MgtUtil.getInstance().getNeType(oi);
			    Env e=(Env)ResourceService.getInstance().getResource(
			    		"RepositoryObject",oi.getClassname(),neType);
			    boolean overlay=e.getBoolean("overlay",false);
			    if (overlay){
			    	StateListenerManager.getInstance().refresh(oi);
			       }
			}
			if (qNode != null) {
				ArrayList qNodes = new ArrayList();
				// queryAllNodes fills qNodes in parallel with list, and qNodes.get(cnt) relies on
				// the two sharing an index.
				final MOIDList list = queryAllNodes(qNodes);

				if (list != null) {
					ArrayList nodeList = new ArrayList();
					int cnt = 0;
					if (ManagementTreeModel.cached) {
						for (Iterator i = list.iterator(); i.hasNext();) {
							MOID moid = (MOID) i.next();
							// Unless duplicates are allowed, only the first occurrence of a MOID
							// is kept. For [A,B,A], at cnt 2 indexOf(A) is 0, so that entry is
							// skipped. cnt still counts every entry to stay aligned with qNodes.
							if (ManagementTreeModel.duplicates || (list.indexOf(moid) == cnt)) {

								// Reusing the existing child keeps its subtree and expansion
								// state.
								MOIDTreeNode newNode = getChildWithMOID(moid);

								if (newNode == null) {
									ManagementTreeQueryNode tqn =
										(ManagementTreeQueryNode) qNodes.get(cnt);
									newNode = new MOIDTreeNode(null, moid, tqn);
									// The placeholder child makes the node show as expandable
									// before its children are queried.
									if (tqn.hasQuery())
										newNode.add(new MOIDTreeNode(
												"Please wait...", waitIcon));
								}

								nodeList.add(newNode);
							}
							cnt++;
						}
					} else {
						for (Iterator i = list.iterator(); i.hasNext();) {
							MOID moid = (MOID) i.next();
							if (ManagementTreeModel.duplicates || (list.indexOf(moid) == cnt)) {
								ManagementTreeQueryNode tqn = (ManagementTreeQueryNode)qNodes.get(cnt);
								MOIDTreeNode newNode = new MOIDTreeNode(null,moid,tqn);
								if (tqn.hasQuery())
									newNode.add(new MOIDTreeNode("Please wait...", waitIcon));
								nodeList.add(newNode);
							}
							cnt++;
						}
					}

					if (nodeList != null) {
						if (ManagementTreeModel.sorted)
							Collections.sort(nodeList);
							//Refresh child states
						    for(Iterator i=nodeList.iterator();i.hasNext();) {
							MOIDTreeNode n = (MOIDTreeNode)i.next();
							String neType = MgtUtil.getInstance().getNeType(n.getMOID());
						    Env e=(Env)ResourceService.getInstance().getResource(
						    		"RepositoryObject",n.getMOID().getClassname(),neType);
						    boolean overlay=e.getBoolean("overlay",false);
						    if (overlay) {
						    	StateListenerManager.getInstance().refresh(n.getMOID());
						    }
						    }

						if (children != null) {
							Collection c = CollectionUtils.subtract(nodeList, children);
							final ArrayList l = new ArrayList(c);
							Collections.sort(l);
							cnt = 0;
							int[] indexes = new int[l.size()];

							SafeRemove safeRemove = new SafeRemove(model, nodeList, c, l, indexes);
							try {
								// invokeAndWait cannot be called from the event thread itself, so
								// there it runs directly.
								if (SwingUtilities.isEventDispatchThread()) {
									safeRemove.run();
								} else {
									SwingUtilities.invokeAndWait(safeRemove);
								}
								// Once SafeRemove has been handed over, clearing refreshing is
								// left to it.
								awtRemove = true;
							} catch (InterruptedException e) {
								// Restores the interrupt status swallowed by the catch.
								Thread.currentThread().interrupt();
								new EnvironmentException(e.getMessage());
								awtRemove = true;
							} catch (InvocationTargetException e) {
								new EnvironmentException(e.getMessage());
								awtRemove = true;
							}
						} else {
							// No child list yet, so everything is added and the whole structure is
							// reported as changed.
							for (Iterator i = nodeList.iterator(); i.hasNext(); )
								add((MOIDTreeNode) i.next());
							model.nodeStructureChanged(this);
						}
					}
				}
			}

			// Only cached mode marks the node valid. Otherwise invalidate() never replaces its
			// children.
			if (ManagementTreeModel.cached)
				valid = true;

			if (!awtRemove)
				refreshing = false;
		}
	}

	/**
	 * Returns the child with the receiving MOID or null if no such
	 * child is found.
	 */
	public MOIDTreeNode getChildWithMOID(MOID moid) {
		if (moid!=null && children != null) {
			for (Iterator i = children.iterator(); i.hasNext(); ) {
				MOIDTreeNode node = (MOIDTreeNode) i.next();
				if (moid.equals(node.oi))
					return node;
			}
		}
		return null;
	}

	/**
	 * Used to set the query tree for the node called upon if
	 * e.g. a tree is duplicated and the tree context should be
	 * moved with the cloned tree.
	 */
	public void setManagementTreeQueryNode(ManagementTreeQueryNode qNode)
	{
		this.qNode=qNode;
	}

	/**
	 * Initialises the node as a root node, i.e. set root icon.
	 */
	public void initAsRoot()
	{
		icon=rootIcon;
	}

	/**
	 * Get the label associated with this MOID
	 */
	public String getLabel() {
		if (oi != null)
			return oi.getLabel();
		else
			return label;
	}

	public Icon getIcon() {
		if (oi != null)
			return oi.getIcon();
		else
			return icon;
	}

	/**
	 * Get label
	 */
	public String toString() {
		return getLabel();
	}

	/**
	 * Get MOID
	 */
	public GUIMOID getMOID() {
		return oi;
	}

	/**
	 * Checks if this node is a folder node, as told by its query node
	 */
	public boolean isFolder() {
		if (qNode == null)
			return false;
		return qNode.isFolder();
	}

	/**
	 * Returns true if this node was visited (and validated)
	 */
	public boolean isValid() {
		return valid;
	}

	private String getSortLabel() {
		String res = null;
		if (oi != null)
			res = oi.getSortLabel();
		else
			res = getLabel();
		// A missing sort label sorts as "<NA>".
		if (res == null)
			res = "<NA>";
		return res;
	}

	/**
	 * Compare this MOIDTreeNode to another MOIDTreeNode
	 */
	public int compareTo(Object o) {
		// Plain case-sensitive String order. Any other object than a MOIDTreeNode throws
		// ClassCastException.
		return getSortLabel().compareTo(((MOIDTreeNode) o).getSortLabel());
	}

	/**
	 * Find nodes with the specified MOID. The result is added to the
	 * supplied list. If the list is null the result is placed in a new list
	 * that is returned.
	 */
	public ArrayList findNodes(MOID moid, ArrayList list) {
		if (list == null)
			list = new ArrayList();
		if (oi != null && moid.equals(oi))
			list.add(this);
		if (children != null) {
			// Walking a copy keeps iteration intact if the child list changes during the search.
			Vector childrenCopy = new Vector(children);
			for (Iterator i = childrenCopy.iterator(); i.hasNext();) {
				MOIDTreeNode n = (MOIDTreeNode) i.next();
				n.findNodes(moid, list);
			}
		}
		return list;
	}

	/**
	 * Check if this node is refreshing
	 */
	public boolean isRefreshing() {
		return refreshing;
	}

	/**
	 * Sets the node marked for refresh
	 */
	public void setMarkForRefresh(boolean mark) {
		markedForRefresh = mark;
	}

	/**
	 * Returns true if this node is marked for refresh
	 */
	public boolean isMarkedForRefresh() {
		return markedForRefresh;
	}

	/**
	 * Mark this node as invalid, i.e. mark it not visited (will be
	 * revisited the next time the node is accessed).
	 */
	public void setInvalid() {
		valid = false;
	}

	/**
	 * Set hilighted attr that is used to hilight the nodes in the tree
	 */
	public void setHilighted(boolean hilight) {
		hilighted=hilight;
	}

	/**
	 * Get hilighted attr
	 */
	public boolean isHilighted() {
		return hilighted;
	}

	/**
	 * Moves the node to its sorted position among the children if it is out of place
	 */
	public void reInsert(final MOIDTreeNode node,final ManagementTreeModel model) {
		// j becomes the index of the first other child that sorts after node. If that is the slot
		// just behind node, node is already in place.
		int j = 0;
		int prevPos = getIndex(node);
		for (; j < children.size(); j++) {
			MOIDTreeNode child = (MOIDTreeNode) children.elementAt(j);
			if (child != node && child.compareTo(node) > 0) {
				break;
			}
		}

		if (j != prevPos + 1) {
			// Removing node shifts later children down by one. For [A,C,B,D] with node C:
			// prevPos=1, j=3, insertpos=2, giving [A,B,C,D].
			final int insertpos = (prevPos < j) ? j - 1 : j;
			try {
				if (SwingUtilities.isEventDispatchThread()) {
					remove(node);
					model.nodesWereRemoved(this,
							new int[] {prevPos},
							new Object[]{node});
					insert(node, insertpos);
					model.nodesWereInserted(this,
							new int[] {insertpos});
				} else {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							// The index is re-read on the event thread because the children may
							// have moved since this was scheduled.
							int idx=getIndex(node);
							remove(node);
							model.nodesWereRemoved(MOIDTreeNode.this,
									new int[] {idx},
									new Object[]{node});
							insert(node, insertpos);
							model.nodesWereInserted(MOIDTreeNode.this,
									new int[] {insertpos});
						}
					});
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

}
