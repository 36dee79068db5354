/*
 * Folder of trunks, backed by a lazily built TrunkFolderTableModel whose listeners keep the tree
 * in step with it. Inserted rows become sorted TrunkTreeNode children that hold the row Map as
 * their user object, and deleted rows remove the matching child. queryChildren loads the model
 * through the panel registered for this class and returns null, leaving the children to the insert
 * listener. addTrunk groups selected links into a new or existing trunk between the same two
 * network elements.
 */
package no.dravivio.client.appl.topologyeditor.nodes;

import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import no.dravivio.client.appl.topologyeditor.TopologyEditor;
import no.dravivio.client.appl.topologyeditor.models.BaseTableModel;
import no.dravivio.client.appl.topologyeditor.models.LinkTableModel;
import no.dravivio.client.appl.topologyeditor.models.TopologyTreeModel;
import no.dravivio.client.appl.topologyeditor.models.TrunkFolderTableModel;
import no.dravivio.client.appl.topologyeditor.panels.BasePanel;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxTree;
import no.dravivio.client.gui.DesktopWindow;
import no.dravivio.client.gui.addressing.TreeNodeAddress;
import no.dravivio.client.gui.table.AxxTableRowAdapter;
import no.dravivio.client.gui.table.model.AxxPersistenceTableModel;
import no.dravivio.client.gui.tree.AxxTreeNode;
import no.dravivio.client.gui.tree.CachedTreeNode;
import no.dravivio.mgt.MOID;

public class TrunkFolderTreeNode
	extends CachedTreeNode
	implements ITopologyTreeNode
{
	private TrunkFolderTableModel model;
	private ApplicationContext appContext;
	
	public TrunkFolderTreeNode(ApplicationContext context) {
		super("Trunks");
		appContext = context;
	}
	
	public boolean isLeaf() {
		return false;
	}
	
	/**
	 * Loads the trunks through the panel; the child nodes are added by the
	 * table model listener, so null is returned.
	 */
	protected AxxTreeNode[] queryChildren(AxxTree tree) {
		TopologyEditor app = (TopologyEditor) appContext.getDesktopWindow();
		BasePanel panel = (BasePanel) app.getPanel(getClass());
		panel.setModel(getModel());
		// getModel on the line above sets model, so it is not null here; once the model is cached,
		// no second load happens.
		if (model.isCached() == false) {
			panel.load(this);
		}
		return null;
	}
	
	public AxxPersistenceTableModel getModel() {
		if (model == null) {
			model = new TrunkFolderTableModel(appContext);
			model.addRowListener(new AxxTableRowAdapter() {
				// The deleted row Map is matched against the children's user objects to find the
				// node to remove.
				public boolean rowDeleted(Map row) throws Exception {
					TopologyTreeModel treeModel = (TopologyTreeModel)appContext.get(TopologyTreeModel.class);
					TrunkTreeNode node = treeModel.getTrunkFolder().getTrunkTreeNode(row);
					if (node != null) {
						treeModel.removeNodeFromParent(node);
					}
					return true;
				}
			});
			model.addTableModelListener(new TableModelListener() {
				public void tableChanged(TableModelEvent e) {
					int start = e.getFirstRow();
					int end = e.getLastRow();
					TopologyTreeModel treeModel = (TopologyTreeModel)appContext.get(TopologyTreeModel.class);
					// Events fired while the model is adjusting are skipped, and only INSERT
					// events produce nodes.
					if (!model.isAdjusting()) {
						switch (e.getType()) {
							case TableModelEvent.INSERT:
							// First and last row are inclusive, so an insert of rows 3 to 5
							// creates three nodes.
							for (int i=start;i<=end;i++) {
								Map row = model.getRow(i);
								String label = (String)row.get("UserLabel");
								MOID moid = (MOID)model.getUserData(row);
								TrunkTreeNode node = new TrunkTreeNode(appContext,moid,label);
								treeModel.addSorted(TrunkFolderTreeNode.this,node);
								// The row Map becomes the user object, which
								// getTrunkTreeNode(Object) and the renderer later use to find the
								// node and read its state.
								node.setUserObject(row);
							}
						}
					}
				}
			});
		}
		return model;
	}
	
	public void save(DesktopWindow app) {
		if (model != null) {
			model.save(app);
		}
	}
	
	public void clear() {
		// Resetting cached lets the next expansion load the trunks again.
		cached = false;
		if (model != null) {
			model.removeAll();
		}
	}
	
	/**
	 * links must be non-empty; links[0] sets the A and Z ends that every other link must match in
	 * either direction.
	 */
	public void addTrunk(ApplicationContext appContext, String name, Map[] links) {
		MOID aNE = (MOID)links[0].get("ANe");
		MOID zNE = (MOID)links[0].get("ZNe");
		if (hasSameNEs(links, aNE, zNE)) {
			LinkTableModel repository = (LinkTableModel) appContext.get("LinkModel");
			// Called with a null tree so that the model exists and is loaded before it is searched
			// for a trunk.
			queryChildren(null);
			Map trunk = getTrunk(aNE, zNE);
			if (trunk == null)  {
				Map map = model.addTemporaryTrunk(name, aNE, zNE, links.length);
				// This relies on the insert listener having already built a node for the temporary
				// row.
				TrunkTreeNode node = getTrunkTreeNode(map);
				BaseTableModel m = (BaseTableModel) node.getModel();
				m.setMonitorAdd(true);
				for (int i=0;i<links.length;i++) {
					m.add(links[i], repository.getUserData(links[i]));
				}
				m.setCached(true);
				appContext.getDesktopWindow().setAddress(new TreeNodeAddress(node.getIcon(), node));
			}
			else {
				String userLabel = (String)trunk.get("UserLabel");
				if (appContext.getDesktopWindow().showWarningDialog("There already exists a trunk named " + userLabel + " between these network elements.\n" +
						"Do you want to add the selected links to this trunk?", 0) == 0)  {
					TopologyTreeModel treeModel = (TopologyTreeModel)appContext.get(TopologyTreeModel.class);
					TrunkFolderTreeNode folder = treeModel.getTrunkFolder();
					TrunkTreeNode node = folder.getTrunkTreeNode(trunk);
					BaseTableModel m = (BaseTableModel) node.getModel();
					m.setMonitorAdd(true);
					for (int i=0;i<links.length;i++) {
						m.add(links[i], repository.getUserData(links[i]));
					}
					appContext.getDesktopWindow().setAddress(new TreeNodeAddress(node.getIcon(), node));
				}
				else {
					appContext.getDesktopWindow().showMessageDialog("Group operation cancelled");
				}
			}
		}
		else {
			appContext.getDesktopWindow().showErrorDialog("Unable to group the selected links.\n" +
					"All links must have the same A and Z network elements.\n" +
					"Please change the selection and try again.");
		}
	}
	
	private boolean hasSameNEs(Map[] links, MOID aNE, MOID zNE) {
		boolean valid = true;
		MOID a=null;
		MOID z=null;
		// The loop starts at 1 because links[0] supplied aNE and zNE, and it stops at the first
		// mismatch; a link with A=Y and Z=X still matches ends X and Y.
		for (int i=1;i<links.length && valid;i++) {
			a = (MOID)links[i].get("ANe");
			z = (MOID)links[i].get("ZNe");
			valid = (a.equals(aNE) && z.equals(zNE)) || (a.equals(zNE) && z.equals(aNE));
		}
		return valid;
	}
	
	/**
	 * Linear scan that returns the first row whose ends match in either order, or null.
	 */
	private Map getTrunk(MOID aNE, MOID zNE) {
		int num = model.getRowCount();
		for (int i=0;i<num;i++) {
			Map row = model.getRow(i);
			MOID a = (MOID)row.get("ANe");
			MOID z = (MOID)row.get("ZNe");
			if ((aNE.equals(a) && zNE.equals(z)) || (aNE.equals(z) && zNE.equals(a)))  {
				return row;
			}
		}
		return null;
	}
	
	public TrunkTreeNode getTrunkTreeNode(Object userObject) {
		int num = getChildCount();
		for (int i=0;i<num;i++) {
			AxxTreeNode node = (AxxTreeNode) getChildAt(i);
			if (userObject.equals(node.getUserObject())) {
				return (TrunkTreeNode) node;
			}
		}
		return null;
	}
	
	public TrunkTreeNode getTrunkTreeNode(MOID moid) {
		int num = getChildCount();
		for (int i=0;i<num;i++) {
			// Every child is cast to TrunkTreeNode, so the folder is expected to hold only trunks.
			TrunkTreeNode node = (TrunkTreeNode) getChildAt(i);
			if (moid.equals(node.getMOID())) {
				return node;
			}
		}
		return null;
	}
}
