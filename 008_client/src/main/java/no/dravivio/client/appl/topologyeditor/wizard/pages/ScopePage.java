package no.dravivio.client.appl.topologyeditor.wizard.pages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;

import no.dravivio.client.gui.AppOperation;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.tree.CheckedMOIDTree;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.client.gui.wfwizard.WorkflowTableModel;
import no.dravivio.client.util.Filter;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

/**
 * This page display a tree of all NEs in the domain and user can select the scope of discovery.
 */
public class ScopePage extends WorkflowPage
{
	private static final String SELECTED = "Selected";
	private static final String SUPPORTED = "Supported";
	private static final String NE = "NE";
	private static final String ID = "Id";
	private static final Filter COLUMNS = new Filter(0, new String[] { SELECTED, SUPPORTED, NE, ID });
	private DomainNeTreeModel model;
	private CheckedMOIDTree moidTree;
	private WorkflowTableModel tableModel;
	public boolean isAdjusting = false;
	/** The discovery type the Supported flags were read for. */
	private int discoveryType;
	/**
	 * Mirrors tree check-box changes into the table's Selected column. Only the first child of
	 * each change event is used; other children in the same event are ignored.
	 */
	private TreeModelListener listener = new TreeModelListener()
	{
		public void treeNodesChanged(TreeModelEvent e)
		{
			// Sync with table model
			Object[] c = e.getChildren();
			if (c != null && c.length > 0)
			{
				DomainNeNode node = (DomainNeNode)c[0];
				updateTable(node.getMOID(), node.isSelected());
			}
		}

		public void treeNodesInserted(TreeModelEvent e)
		{
		}

		public void treeNodesRemoved(TreeModelEvent e)
		{
		}

		public void treeStructureChanged(TreeModelEvent e)
		{
		}
	};
	
	public Component getComponent()
	{
		if (panel == null)
		{
			// The superclass call must come first, because panel is used right after it.
			super.getComponent();
			model = new DomainNeTreeModel();
			moidTree = new CheckedMOIDTree();
			tableModel = new WorkflowTableModel(mgr, "DiscoveryScope", COLUMNS);
			panel.setLayout(new BorderLayout());
			panel.add(new AxxScrollPane(moidTree), BorderLayout.CENTER);
			// The listener is attached before any fetch, so every later selection change reaches
			// the table model.
			model.addTreeModelListener(listener);
		}
		return panel;
	}

	/**
	 * Sets Selected on every row whose NE equals moid. If no row matches, the table is left
	 * unchanged.
	 */
	protected void updateTable(GUIMOID moid, boolean b)
	{
		int neidx = tableModel.getColumnIndex(NE);
		int selidx = tableModel.getColumnIndex(SELECTED);
		int rows = tableModel.getRowCount();
		for (int row=0; row<rows; row++)
		{
			MOID m = (MOID)tableModel.getValueAt(row, neidx);
			if (m.equals(moid))
			{
				tableModel.setValueAt(new Boolean(b), row, selidx);
			}
		}
	}

	public void pageWillBecomeVisible()
	{
		// The Supported flags depend on the discovery type, which the type page may have changed
		// since they were read.
		int type = ((AxxEnum)mgr.get("DiscoveryType")).value();
		if (!isCached() || type != discoveryType)
		{
			discoveryType = type;
			// isAdjusting stays true until the tree has received its model on the event thread.
			isAdjusting = true;
			// The page is marked cached before the fetch is queued, so a second visit does not
			// queue another fetch.
			setCached(true);
			getApplicationContext().addOp(new AppOperation()
			{
				public Object execute()
				{
					tableModel.fetch();
					// refreshModel reads the rows that fetch has just loaded, so this order must
					// be kept.
					refreshModel();
					// setModel is handed to the event thread because it changes a Swing component.
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							if (moidTree.getModel() != model)
							{
								moidTree.setModel(model);
							}
							moidTree.repaint();
							isAdjusting = false;					
						}
					});
					return SUCCESS;
				}
			});
		}
	}
	
	/**
	 * Check all network elements against the table model. Disable the network
	 * elements that does not support discovery. The fetch clears the workflow's selection, so
	 * the checks of the supported ones are written to it again, and the others are unchecked.
	 */
	public void refreshModel()
	{
		int neidx = tableModel.getColumnIndex(NE);
		int supidx = tableModel.getColumnIndex(SUPPORTED);
		MOIDList list = model.getNEList(model.getTmnRoot());
		Iterator i = list.iterator();
		while (i.hasNext())
		{
			MOID moid = (MOID) i.next();
			DomainNeNode n = model.findNe(moid);
			// Each NE starts disabled and is enabled only if a matching row has Supported true. An
			// NE with no matching row stays disabled.
			n.setEnabled(false);
			int rows = tableModel.getRowCount();
			for (int row = 0; row < rows; row++)
			{
				MOID m = (MOID) tableModel.getValueAt(row, neidx);
				if (m.equals(moid))
				{
					Boolean supported = (Boolean)tableModel.getValueAt(row, supidx);
					if (supported.booleanValue())
					{
						n.setEnabled(true);
					}
				}
			}
			if (n.isSelected())
			{
				n.setChecked(n.isEnabled());
				updateTable(n.getMOID(), n.isEnabled());
			}
		}
	}

	public void pageWillBecomeInvisible()
	{
	}

	public String getId()
	{
		return "START_SCOPE";
	}

	public Icon getIcon()
	{
		return null;
	}

	public Icon getSmallIcon()
	{
		return null;
	}

	public String getName()
	{
		return "Scope of Discovery";
	}

	public String getDescription()
	{
		return "Select the scope of the topology discovery. Only links to the selected elements will be discovered and shown in the next page. The disabled network elements does not support discovery.";
	}
}
