/*
 * Wizard page where the user picks the remote folder to publish into. The first time it is shown,
 * it reads "Media Type" from the shared wizard data and builds a tree model limited to map, image
 * or template resources. Selecting a node whose user object is a ResourceDescriptor stores it as
 * "Destination Directory", and removing a selection clears that value. The New folder button
 * starts disabled, is enabled by the first selection event, and passes the request to the tree
 * model's edit node controller. cleanUp removes the selection listener and cleans the model;
 * initTree calls it first so the listener is never attached twice.
 */
package no.dravivio.client.appl.dbbrowser.wizard.pages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import no.dravivio.client.appl.dbbrowser.DBbrowserNodeRenderer;
import no.dravivio.client.appl.dbbrowser.DBbrowserTreeModel;
import no.dravivio.client.appl.dbbrowser.DBbrowserTreeNode;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.AxxTree;
import no.dravivio.client.gui.wfwizard.WorkflowPage;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.ResourceDescriptor;
import no.dravivio.common.resource.ResourceService;
import no.dravivio.common.val.AxxEnum;

/**
 * GraphPublishingWizard destination page.
 */
public class DestinationPage extends WorkflowPage implements ICleanUp {
	/**
	 * Static, so the icon is loaded once for the class and shared by every page instance.
	 */
	protected static final Icon newFolderIcon = ResourceService.getInstance().getImage("Folders.gif");
	protected JButton newFolder = new JButton(newFolderIcon);
	protected static final String CMD_NEW_FOLDER = "NEW_FOLDER";

	protected AxxTree tree = new AxxTree();
	protected AxxScrollPane scrollPane = new AxxScrollPane(tree);
	/**
	 * Label of the node last stored as destination. A node with the same label is not stored
	 * again, even if it is a different node.
	 */
	protected String oldLabel;

	public DestinationPage() {
		super();
	}

	protected TreeSelectionListener treeSelectionListener = new TreeSelectionListener() {
		public void valueChanged(TreeSelectionEvent e) {
			// For an added path, only a non-null node with a new label whose user object is a
			// ResourceDescriptor replaces the destination; any other node leaves the previous
			// value in place.
			if (e.isAddedPath()) {
				DBbrowserTreeNode node = (DBbrowserTreeNode) tree.getSelectedNode();
				// Dont publish on a selected node
				if (node != null && !node.getLabel().equals(oldLabel)) {
					Object data = node.getUserObject();
					if (data != null && data instanceof ResourceDescriptor) {
						oldLabel = node.getLabel();
						set("Destination Directory", (ResourceDescriptor) data);
					}
				}
			}
			else {
				// Resetting the label means that selecting the same node again stores it anew.
				oldLabel = "";
				set("Destination Directory", null);
			}
			// Runs for added and removed paths alike, so any selection change enables the button.
			if (!newFolder.isEnabled()) {
				newFolder.setEnabled(true);
			}
		}
	};

	protected ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();

			if (cmd.equals(CMD_NEW_FOLDER)) {
				((DBbrowserTreeModel) tree.getModel()).getEditNodeController().newFolder();
			}
		}
	};

	public void cleanUp() {
		if (tree != null) {
			tree.removeTreeSelectionListener(treeSelectionListener);
			// Only a DBbrowserTreeModel is cleaned; before initTree runs, the tree holds its
			// default model and this step is skipped.
			Object model = tree.getModel();
			if (model instanceof DBbrowserTreeModel) {
				((DBbrowserTreeModel) model).cleanUp();
			}
		}
	}

	public String getId() {
		return "DESTINATION";
	}

	public Icon getIcon() {
		return null;
	}

	public Icon getSmallIcon() {
		return null;
	}

	public String getName() {
		return "Destination";
	}

	public String getDescription() {
		return "Select the remote directory you wish to publish data into";
	}

	/**
	 * The tree is built only while the page is not cached, so later visits keep the existing model
	 * and selection.
	 */
	public void pageWillBecomeVisible() {
		if (!isCached()) {
			initTree();
			setCached(true);
		}
	}

	public Component getComponent() {
		return initPanel();
	}

	private Component initPanel() {

		// Built once. The code adds to panel right after super.getComponent(), so it relies on
		// that call having created panel.
		if (panel == null) {
			super.getComponent();
			/*
			 * Data Panel
			 */
			JPanel center = new JPanel(new BorderLayout());
			center.setOpaque(false);
			center.add(scrollPane, BorderLayout.CENTER);
			/*
			 * Button Panel
			 */
			JPanel east = new JPanel(new BorderLayout());
			east.setOpaque(false);

			JPanel eastTop = new JPanel(new GridBagLayout());
			eastTop.setOpaque(false);

			newFolder.setActionCommand(CMD_NEW_FOLDER);
			newFolder.setDefaultCapable(true);
			newFolder.addActionListener(actionListener);
			newFolder.setToolTipText("New folder");
			newFolder.setMnemonic('N');
			// Stays disabled until the tree reports its first selection change.
			newFolder.setEnabled(false);

			// Column 0, row 0, with horizontal weight 1. The button fills its cell's width, sits
			// at the top, and has a 10-pixel left gap and a 3-pixel bottom gap.
			eastTop.add(newFolder, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 3, 0), 0, 0));
			JPanel eastSouth = new JPanel(new BorderLayout());
			east.add(eastTop, BorderLayout.NORTH);
			east.add(eastSouth, BorderLayout.SOUTH);
			/*
			 * Add subpanels to base-panel
			 */
			panel.add(center, BorderLayout.CENTER);
			panel.add(east, BorderLayout.EAST);
		}

		return panel;
	}

	private void initTree() {
		oldLabel = "";
		// Detaches the listener and cleans any model left from an earlier build before a new model
		// is installed.
		cleanUp();

		// "Media Type" must already hold an AxxEnum with an Integer value, or the casts or the
		// unboxing fail.
		AxxEnum enumerator = (AxxEnum) get("Media Type");
		int mediaType = ((Integer) enumerator.getValue()).intValue();

		tree.setCellRenderer(new DBbrowserNodeRenderer());
		tree.setEditable(true);

		// 0 maps to "map", 1 to "image" and 2 to "template". Any other value keeps whatever model
		// the tree had.
		if (mediaType == 0) {
			tree.setModel(new DBbrowserTreeModel(tree, new String[] { "map" }));
		}
		else if (mediaType == 1) {
			tree.setModel(new DBbrowserTreeModel(tree, new String[] { "image" }));
		}
		else if (mediaType == 2) {
			tree.setModel(new DBbrowserTreeModel(tree, new String[] { "template" }));
		}
		// Attached after the model is set, so building the tree does not store a destination.
		tree.addTreeSelectionListener(treeSelectionListener);
	}

}
