package no.dravivio.client.appl.pm;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import no.dravivio.client.appl.mgttree.ManagementTreePanel;
import no.dravivio.client.appl.mgttree.ManagementTreeSelectionListener;
import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.border.AxxFormBorder;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.client.util.GUIUtil2;
import no.dravivio.client.util.MgtUtil;
import no.dravivio.common.Env;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;
import no.dravivio.mgt.MOID;
import no.dravivio.mgt.MOIDList;

/**
 * Select source for metrics. Consists of a tree and a source list. The requested
 * source node is selected in the tree and moved over to the list. <br>
 * The task is displayed in the properties panel. The parameter <code>Source</code>
 * contains the value the task monitors. <br>
 *
 */
public class MgtTreeSelector extends JPanel implements ManagementTreeSelectionListener {
	private static final long serialVersionUID = -5653509287669084742L;

	private static final String SOURCE = "Source";
	private static final int TYPE_G826 = 0;
	private static final int TYPE_BW = 1;
	/**
	 * Indexed by TYPE_G826 and TYPE_BW. currentType stays -1 until updateTree reads a row.
	 */
	private static final String[] types = new String[] {"g826", "bw"};

	private ApplicationContext appContext;
	private ManagementTreePanel tree;
	private DefaultListModel listModel = new DefaultListModel();
	private JList sourceList = new JList(listModel);
	private JButton addButton = new JButton("Add >>");
	private JButton removeButton = new JButton("Remove");

	/**
	 * Kept in the same order as listModel, so an index in one refers to the same item in the
	 * other.
	 */
	private MOIDList currentList = new MOIDList();
	private Map row;
	private PMConfig app;
	private int currentType = -1;

	/**
	 * Creates a management tree with an "Add" and a "Remove" button in the
	 * middle. The tree is initialized as an empty container with
	 * <code>showPopup</code> set to false and <code>allowMultiSelect</code> set
	 * to true.
	 */
	public MgtTreeSelector(PMConfig app) {
		this.app = app;
		this.appContext = app.getApplicationContext();
		this.setLayout(new GridBagLayout());

		tree = new ManagementTreePanel(app.getApplicationContext(), "PMCONFIG");
		tree.setTree(null);
		tree.setRootVisible(false);
		tree.addSelectionListener(this);
		tree.setShowPopup(false);
		tree.setAllowMultiSelect(true);
		this.setOpaque(false);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
		buttonPanel.setOpaque(false);
		buttonPanel.setMinimumSize(new Dimension(100, 50));
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addPressed();
			}
		});
		addButton.setMargin(new Insets(0, 0, 0, 0));
		buttonPanel.add(addButton);
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removePressed();
			}
		});
		removeButton.setMargin(new Insets(0, 0, 0, 0));
		buttonPanel.add(removeButton);
		GUIUtil2.adjustWidest(new JComponent[] { addButton, removeButton }, 80);
		addButton.setEnabled(false);
		removeButton.setEnabled(false);
		/*
		 * "Remove" is enabled if any items in the list is selected.
		 */
		sourceList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Only final events of a non-empty selection change the buttons; clearSelection in
				// treeSelection leaves the tree selection and the add button alone.
				if (!e.getValueIsAdjusting() && !sourceList.isSelectionEmpty()) {
					tree.setSelected(null);
					addButton.setEnabled(false);
					removeButton.setEnabled(true);
				}
			}
		});
		sourceList.setCellRenderer(new PMGUIMOIDRenderer());
		sourceList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		JScrollPane scroll = new JScrollPane(sourceList);
		// Both buttons end up disabled, whatever arguments are passed.
		setEnabled(false, false);
		tree.getScrollPane().setBorder(new AxxFormBorder());
		scroll.setBorder(new AxxFormBorder());

		add(tree, new GridBagConstraints(0, 0, 1, 1, 0.5, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(buttonPanel, new GridBagConstraints(1, 0, 1, 1, 0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(scroll, new GridBagConstraints(2, 0, 1, 1, 0.5, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	private void showCurrentList() {
		listModel.removeAllElements();
		Iterator i = currentList.iterator();
		while (i.hasNext()) {
			MOID moid = (MOID) i.next();
			listModel.addElement(GUIMOID.getInstance(moid));
		}
	}

	/**
	 * When the add button is pressed, the current SourceNode is saved
	 */
	private void addPressed() {
		MOID moid = tree.getSelectedMOID();
		// Duplicates are refused, so a MOID appears at most once.
		if (moid != null && currentList.indexOf(moid) == -1) {
			listModel.addElement(moid);
			// The selected MOID is added to the source list
			currentList.add(moid);
			app.setValue(MgtTreeSelector.SOURCE, currentList);
			addButton.setEnabled(false);
		}
	}

	/**
	 * When the remove button is pressed, the current SourceNode is saved
	 */
	private void removePressed() {
		// Get all selected MOIDs (to delete)
		int[] idx = sourceList.getSelectedIndices();
		if (idx != null) {
			// Loop reversed since the indices are changing on the fly
			for (int i = idx.length - 1; i >= 0; i--) {
				listModel.remove(idx[i]);
				// Relies on the two lists sharing indexes.
				currentList.remove(idx[i]);
			}
		}
		// Saved even when nothing was selected.
		app.setValue(MgtTreeSelector.SOURCE, currentList);
	}

	/**
	 * Add is allowed only for a MOID not yet listed whose repository "pm" value names the current
	 * type. Example: "g826,bw" becomes ",g826,bw,", which contains ",bw,". The added commas keep
	 * "bw" from matching inside a longer name.
	 */
	public void treeSelection(MOID moid) {
		boolean enabled = true;
		if (moid != null) {
			if (currentList.indexOf(moid) == -1) {
				String neType = MgtUtil.getInstance().getNeType(moid);
				Env e = (Env) ResourceService.getInstance().getResource("RepositoryObject", moid.getClassname(),
						neType);
				String pm = e.getString("pm");
				if (pm != null) {
					pm = "," + pm + ",";
					enabled = pm.indexOf("," + types[currentType] + ",") > -1;
				} else
					enabled = false;
			} else
				enabled = false;
		}
		addButton.setEnabled(enabled);
		removeButton.setEnabled(false);
		sourceList.clearSelection();
	}

	/**
	 * Based on attributes of selected row: Set the type of the tree
	 * Then, if clearList is set, clear SourceList
	 */
	public void updateTree(boolean clearList) {
		if (row != null) {
			AxxEnum monitor = (AxxEnum) row.get("MonitorType");
			// The row must hold an AxxEnum under MonitorType.
			currentType = monitor.value();
			if (currentType == TYPE_G826) {
				tree.setTree("PMG826");
				tree.setDefaultPath();
			} else if (currentType == TYPE_BW) {
				tree.setTree("PMBW");
				tree.setDefaultPath();
			} else
				appContext.error("No tree available for monitor type!");
			if (clearList) {
				listModel.removeAllElements();
				// A new list replaces the old one instead of clearing it, because the old one may
				// be the MOIDList held in the row map.
				currentList = new MOIDList();
				app.setValue(SOURCE, currentList);
			}
		}
	}

	/**
	 * Update from the selected row in the table. If null, the editor is
	 * disabled.
	 */
	public void setProperties(Map properties, boolean newRow) {
		row = properties;
		if (properties != null) {
			// The root is shown before updateTree selects it as the default path.
			tree.setRootVisible(true);
			// Existing sources are kept when a row is only being displayed.
			updateTree(false);
			// Get the moids from Source (MOIDList)
			MOIDList mList = (MOIDList) properties.get(SOURCE);
			// If no nodes are selected it is empty
			if (mList == null)
				mList = new MOIDList();
			// This is the row's own MOIDList, so Add and Remove change the row's value in place.
			currentList = mList;
			showCurrentList();

		} else {
			setEnabled(false, newRow);
			tree.setTree(null);
			tree.setRootVisible(false);
			listModel.removeAllElements();
			currentList = new MOIDList();
		}
	}

	/**
     * Disables the add and remove buttons.
     */
    public void setEnabled(boolean enabled, boolean newRow) {
        // Ignores both parameters.
        addButton.setEnabled(false);
        removeButton.setEnabled(false);
    }

}
