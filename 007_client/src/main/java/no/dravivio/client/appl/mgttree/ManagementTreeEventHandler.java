/*
 * Turns relation notifications into delayed refreshes of the affected tree nodes.
 * handleNotification finds the parent and child MOIDs, picks the nodes whose children may have
 * changed, invalidates them and queues them in refreshMap with a timestamp. A repeating Swing
 * timer drains the entries that are old enough and refreshes those nodes on the event thread. When
 * a refreshed node is the current selection, it also forces a refresh of the selected item.
 * refreshMap and the timer's start and stop are guarded by lock, because notifications and timer
 * ticks come from different threads.
 */
package no.dravivio.client.appl.mgttree;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.TreePath;

import no.dravivio.client.gui.AxxLocationbar;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.ICleanUp;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;
import no.dravivio.mgt.notification.Notification;
import no.dravivio.mgt.notification.SingleNotifListener;
import no.dravivio.mgt.relation.RelationCreatedNotification;
import no.dravivio.mgt.relation.Role;

public class ManagementTreeEventHandler extends SingleNotifListener implements ICleanUp {

	private ManagementTreePanel panel;
	/**
	 * Maps each queued node to the time it was last queued; queuing it again overwrites the time,
	 * which pushes its refresh back.
	 */
	private HashMap<MOIDTreeNode, Long> refreshMap = new HashMap<MOIDTreeNode, Long>();
	private Object lock = new Object();
	/**
	 * Used both as the timer's interval and to set the minimum age an entry needs; the timer field
	 * is initialized after this one, so it sees 1000.
	 */
	private int refreshMs = 1000;

	public ManagementTreeEventHandler(ManagementTreePanel panel) {
		this.panel = panel;
		timer.setRepeats(true);
	}

	/**
	 * Returns true whenever nodes for the MOID exist, even if every one of them was skipped
	 * because it was already refreshing.
	 */
	private boolean searchAndRefreshNodes(MOID parentMoid) {
		ManagementTreeModel model = panel.getModel();
		ArrayList<MOIDTreeNode> list = model.findNodes(parentMoid); // found the parent nodes
		if (list != null && list.size() > 0) { // refresh all parent nodes
			for (int i = 0; i < list.size(); i++) {
				MOIDTreeNode node = list.get(i);
				if (!node.isRefreshing()) {
					synchronized (lock) {
						node.setInvalid();
						refreshMap.put(node, new Long(System.currentTimeMillis()));
						if (!timer.isRunning()) {
							timer.start(); // start timer
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Walks up the ancestors of a new relation. At each ancestor it queues the nodes whose query
	 * could return the child, then recurses into that ancestor's immediate parents until no
	 * parents are returned.
	 */
	private void searchParentsAndRefreshNodes(MOID childMoid, MOIDList plist) {
		ManagementTreeModel model = panel.getModel();
		if (plist != null && plist.size() > 0) { // found parent and refresh it
			for (int i = 0; i < plist.size(); i++) { // loop the parent list
				MOID m = plist.getMOID(i); // get moid
				ArrayList<MOIDTreeNode> list = model.findNodes(m); // found all nodes containing moid
				if (list != null && list.size() > 0) {
					for (int j = 0; j < list.size(); j++) {
						MOIDTreeNode node = list.get(j);
						ManagementTreeQueryNode qn = node.getQueryNode();
						if (qn.queryCanResultIn(childMoid)) {
							if (!node.isRefreshing()) {
								synchronized (lock) {
									node.setInvalid();
									refreshMap.put(node, new Long(System.currentTimeMillis()));
									if (!timer.isRunning()) {
										timer.start(); // start timer
									}
								}
							}
						}
					}
				}
				MOIDList pplist = MgtUtil.getInstance().getImmediateParents(m); // recurse...
				searchParentsAndRefreshNodes(childMoid, pplist); // up until we hit the "root"
			}
		}
	}

	/**
	 * Both a "child" and a "parent" role are needed; a notification that lacks either, or has no
	 * RoleList, changes nothing.
	 */
	public void handleNotification(Notification notification, Object pb) {
		Role[] roles = (Role[]) notification.get("RoleList"); // get roles
		if (roles != null && roles.length > 0) {
			MOID childMoid = null;
			MOID parentMoid = null;
			for (int i = 0; i < roles.length; i++) {
				Role r = roles[i];
				if (r.getName().equals("child")) {
					childMoid = r.getRoleValue(); // the child moid
				} else if (r.getName().equals("parent")) {
					parentMoid = r.getRoleValue(); // the parent moid
				}
				if (childMoid != null && parentMoid != null) {
					break;
				}
			}
			ManagementTreeModel model = panel.getModel();

			if (childMoid != null && parentMoid != null) {

				// A created relation refreshes every node of the parent and every matching
				// ancestor query node. Any other relation notification refreshes the tree parent
				// of each node that shows the child.
				if (notification instanceof RelationCreatedNotification) {
					searchAndRefreshNodes(parentMoid);
					MOIDList plist = MgtUtil.getInstance().getImmediateParents(parentMoid);
					searchParentsAndRefreshNodes(childMoid, plist);
				} else {
					ArrayList<MOIDTreeNode> list = model.findNodes(childMoid); // found all nodes containing moid
					if (list != null && list.size() > 0) {
						for (int i = 0; i < list.size(); i++) {
							MOIDTreeNode node = list.get(i);
							// A node without a tree parent, such as the root, is skipped by the
							// null check below.
							node = (MOIDTreeNode) node.getParent(); // get the parent node to refresh
							if (node != null && !node.isRefreshing()) {
								synchronized (lock) {
									node.setInvalid();
									refreshMap.put(node, new Long(System.currentTimeMillis()));
									if (!timer.isRunning()) {
										timer.start(); // start timer
									}
								}
							}
						}
					}
				}

			}
		}
	}

	/**
	 * Ticks every refreshMs while entries are pending and stops itself once refreshMap is empty;
	 * the next queued node starts it again.
	 */
	private Timer timer = new Timer(refreshMs, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			synchronized (lock) {
				if (refreshMap.isEmpty()) {
					timer.stop(); // stop timer
				} else {
					final ManagementTreeModel model = panel.getModel();
					long now = System.currentTimeMillis();
					Iterator<MOIDTreeNode> i = refreshMap.keySet().iterator();
					while (i.hasNext()) {
						final MOIDTreeNode node = i.next();
						Long time = refreshMap.get(node);
						// An entry must be older than refreshMs - 200 = 800 ms. For example, a
						// node queued 100 ms before a tick is skipped on that tick and refreshed
						// on the next one, about 1100 ms after it was queued.
						if ((time.longValue() + (refreshMs - 200)) < now) { // refresh all nodes that have not been refreshed within specified ms
							final JTree tree = panel.getTree();
							// The selection is read before the refresh is posted, so the later
							// comparison uses the selection at the time of this tick.
							final TreePath p = tree.getSelectionPath();
							// Removing through the iterator avoids a
							// ConcurrentModificationException on refreshMap while it is being
							// walked.
							i.remove();
							// The model refresh runs later on the event thread, outside lock, so
							// the tree is not changed while this thread holds it.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									model.refresh(node);
									AxxLocationbar loc = (AxxLocationbar) panel.getApplicationContext().get(AxxLocationbar.class);
									if (loc != null) {
										Address a = (Address) loc.getSelectedItem();
										if(a!=null && a.getPath()!=null && p != null){
											String path = a.getPath();
											String selectPath = panel.getSelectedAddress().toString();
											boolean pathIsSame = path!=null && path.equals(selectPath);
											// A forced refresh happens only when the refreshed
											// node is the one selected and the location bar shows
											// the same address as the panel's selection.
											if (p.getLastPathComponent() == node && pathIsSame) {
												// do a forced refresh on current selected node
												panel.refreshSelected(false);
											}
										}
									}
								}
							});
						}
					}
				}
			}
		}
	});

	/**
	 * Stops the timer so that no more refreshes are posted for this panel.
	 */
	public void cleanUp() {
		timer.stop(); // stop timer and release it
		timer = null;
	}
}
