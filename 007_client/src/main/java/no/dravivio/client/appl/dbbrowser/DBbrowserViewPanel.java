package no.dravivio.client.appl.dbbrowser;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.security.AccessControlException;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxLocationbar;
import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.AxxTree;
import no.dravivio.client.gui.HistoryComboBoxModel;
import no.dravivio.client.gui.Toolbar;
import no.dravivio.client.gui.addressing.TreeNodeAddress;
import no.dravivio.client.gui.template.IPanel;
import no.dravivio.common.DirectoryView;
import no.dravivio.common.Env;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.ResourceDescriptor;
import no.dravivio.common.msg.SystemException;

/**
 * 
 * NB! Handles only <code>DBbrowserTreeNode</code> values!
 *
 * 
 */
public class DBbrowserViewPanel extends JPanel implements IPanel, ICleanUp {
	
	protected Env env = new Env();
	public static final int MODE_LIST  = 0;
	protected int mode = MODE_LIST;

    protected DBbrowserViewListModel dataListModel = new DBbrowserViewListModel();
    protected DBbrowserViewList dataList = new DBbrowserViewList(dataListModel);
    protected AxxScrollPane dataListScroller = new AxxScrollPane(dataList);
    
	protected AxxTree tree;
	protected ApplicationContext appContext = null;
	protected OpThread opThread;
    protected ResourceDescriptor[] dataToBeDeleted;
    
	/** Constant identifying that the tree is the active component. */
	public static final int LAST_ACTIVE_TREE = 0;
	/** Constant identifying that the list is the active component. */
	public static final int LAST_ACTIVE_LIST = 1;
	
	/* Holds the last active DBbrowserTreeNode instance, if the tree is the active component. */
	protected DBbrowserTreeNode lastActiveTreeNode = null;
	/** 
	 * Holds the last active component reference: 
	 * -1: nothing active, 0: tree active, 1: list active. 
	 */
	protected int lastActiveComponentReference = -1;

	/* Set once the list view has been set up, so its listeners are added only once. */
	private boolean listGUIInitialized = false;

	protected MouseListener listMouseListener = new MouseAdapter() {

		/**
		 * If a mouseclick with two or more clicks occurs on a directory icon/name in the list,
		 * select the matching tree node (DBbrowserTreeNode.toString().equals(data.toString()).
		 */
		public void mouseClicked(MouseEvent e) {
			// Any click count of two or more triggers the action, so a triple click does too.
			if (e.getClickCount() >= 2) {
				mouseListListenerAction(e);
			}
		}
                
	};
	
	protected FocusListener focusListener = new FocusAdapter() {
		
		// Tracks which of the two components had focus last. The tree and the list share this
		// listener.
		public void focusGained(FocusEvent e) {
			Object source = e.getSource();
			
			if (source instanceof AxxTree) {
				
				// Set lastActiveComponentReference to tree
				if (lastActiveComponentReference != -1 && lastActiveComponentReference != LAST_ACTIVE_TREE) {
                    // Focus came from another known component
					((DBbrowserTreeModel) tree.getModel()).setFocusJustGained(true);
				}
				else {
					((DBbrowserTreeModel) tree.getModel()).setFocusJustGained(false);
				}
				lastActiveComponentReference = LAST_ACTIVE_TREE;
				// Stop any editing in list
				dataList.getListCellEditor().cancelCellEditing();

				// The list still shows the contents of the node remembered when the list last had
				// focus. If the tree selection differs, or there is no remembered node, the list
				// selection no longer applies.
				if (lastActiveTreeNode == null
				 || tree.getSelectedNode() == null
				 || !lastActiveTreeNode.equals(tree.getSelectedNode())) {
					// Selected tree node has changed, unselect the list
					dataList.clearSelection();
					dataList.resetIndexes();
				}
			}
			else if (source instanceof DBbrowserViewList) {
				// Set lastActiveComponentReference and lastActiveTreeNode to list
				lastActiveComponentReference = LAST_ACTIVE_LIST;
				// Remembered so the next tree focus can tell whether the tree selection changed
				// meanwhile.
				lastActiveTreeNode = (DBbrowserTreeNode) tree.getSelectedNode();
				
				// Stop any editing in tree
				tree.getCellEditor().cancelCellEditing();
			}
		}
	
	};
	
	protected ListSelectionListener listSelectionListener = new ListSelectionListener() {

		public void valueChanged(ListSelectionEvent e) {
			// Skips intermediate events during a drag selection, so menu actions update only on
			// the final selection.
			if (e.getValueIsAdjusting()) {
				return;
			}
			ListSelectionModel lsm = dataList.getSelectionModel();
			if (!lsm.isSelectionEmpty()) {
				if (appContext != null) {
					// List selection is detected, activate 'delete selection' menu item
					appContext.setActionEnabled("Delete", true);
					// List selection is detected, activate 'clear selection' menu item
					appContext.setActionEnabled("ClearSelection", true);
					// List selection is detected, activate 'invert selection' menu item
					appContext.setActionEnabled("InvertSelection", true);
				}
			}
			else {
				if (appContext != null) {
					// No selection is detected, deactivate 'delete selection' menu item
					appContext.setActionEnabled("Delete", false);
					// No selection is detected, deactivate 'clear selection' menu item
					appContext.setActionEnabled("ClearSelection", false);
					// No selection is detected, deactivate 'invert selection' menu item
					appContext.setActionEnabled("InvertSelection", false);
				}
			}
		}
	
	};

	/**
	 * Construct a default DBbrowserViewPanel. Default view mode is MODE_LIST.
	 * @param tree The AxxTree instance to reference
	 */
	public DBbrowserViewPanel(AxxTree tree) {
		super();
		setLayout(new CardLayout());
		this.tree = tree;
		initGUI();
	}

	/**
	 * Construct a default DBbrowserViewPanel. Default view mode is MODE_LIST.
	 * @param appContext The ApplicationContext instance to reference
	 */
	public DBbrowserViewPanel(ApplicationContext appContext) {
		super();
		setLayout(new CardLayout());
		this.appContext = appContext;
		// The context must hold an AxxTree under AxxTree.class. Otherwise initListGUI fails when
		// it uses the tree.
		this.tree = (AxxTree) appContext.get(AxxTree.class);
		initGUI();
	}

	/**
	 * Construct a default Panel with the given view mode.
	 * @param mode View type
	 */
	public DBbrowserViewPanel(AxxTree tree, int mode) {
		super();
		setLayout(new CardLayout());
		this.tree = tree;
		// The mode is set before initGUI so that a non-list mode skips the list setup.
		this.mode = mode;
		initGUI();
	}

	/**
	 * Construct a default View Panel with specified DoubleBufferingEnabled.
	 * Mode is set to MODE_LIST.
	 * @param isDoubleBufferingEnabled
	 */
	public DBbrowserViewPanel(boolean isDoubleBufferingEnabled, AxxTree tree) {
		super(isDoubleBufferingEnabled);
		setLayout(new CardLayout());
		this.tree = tree;
		initGUI();
	}

	public DBbrowserViewPanel(LayoutManager layout, AxxTree tree) {
		super(layout);
		this.tree = tree;
		initGUI();
	}

	public DBbrowserViewPanel(LayoutManager layout, boolean isDoubleBufferingEnabled, AxxTree tree) {
		super(layout, isDoubleBufferingEnabled);
		this.tree = tree;
		initGUI();
	}

	/**
	 * Adds features to the panel, such as panescroller and tables.
	 */
	protected void initGUI() {
		if (mode == MODE_LIST) {
			initListGUI();
		}
	}

	/**
	 * On a double click on a directory in the list, selects the tree node
	 * with the same name below the selected tree node.
	 * @see DBbrowserViewPanel#listMouseListener
	 */
	private void mouseListListenerAction(MouseEvent e) {
		DBbrowserViewList data = (DBbrowserViewList) e.getSource();
        data.resetIndexes();
		// JList maps a point outside every cell to the closest cell. A double click below the last
		// item therefore acts on that item.
		int index = data.locationToIndex(e.getPoint());
		if (index < 0) {
			return;
		}
		Object clicked = data.getModel().getElementAt(index);
		if (clicked instanceof ResourceDescriptor
		&& ((ResourceDescriptor) clicked).isDirectory()) {
			Object value = tree.getLastSelectedPathComponent();
			if (value != null && value instanceof DBbrowserTreeNode) {
				String clickedStr = clicked.toString();
				DBbrowserTreeNode parent = (DBbrowserTreeNode) value;
				// The breadth-first enumeration starts with the parent itself and then all of its
				// descendants. The first name match wins, so a direct child is chosen over a
				// deeper node with the same name.
				Enumeration children = parent.breadthFirstEnumeration();
				boolean found = false;
				while (children.hasMoreElements() && !found) {
					DBbrowserTreeNode child = (DBbrowserTreeNode) children.nextElement();
					if (clickedStr.equals(child.toString())) {
						tree.setSelectedNode(child);
						found = true;
					}
				}
			}
		}
	}
	
	private void initListGUI() {
		if (listGUIInitialized) {
			return;
		}
		listGUIInitialized = true;
		// In list mode this replaces any layout the constructor set, including one passed in by
		// the caller.
		setLayout(new BorderLayout());
		// Set custom renderer
        dataList.setCellRenderer(new DBbrowserViewListRenderer());
        // Set view for the JList
        dataList.setVisibleRowCount(0);
        // The prototype fixes the cell height without measuring every element. The fixed width
        // below overrides its width.
        dataList.setPrototypeCellValue("test-test-test-test-test");
        dataList.setFixedCellWidth(200);
        dataList.setLayoutOrientation(JList.VERTICAL_WRAP);
        // Add listeners
		dataList.addMouseListener(listMouseListener);
        dataList.addListSelectionListener(listSelectionListener);
        
        // Set a editor to take care of renaming jobs, using the ApplicationContext if there is one
        if (appContext != null) {
        	// The editor is given the context when there is one, otherwise the tree.
        	dataList.setListCellEditor(new DBbrowserViewListEditor(appContext));
        }
        else {
            dataList.setListCellEditor(new DBbrowserViewListEditor(tree));
        }
                
		// Set focusable and add a focus listener for setting lastActiveComponent value
		dataList.setFocusable(true);
		dataList.addFocusListener(focusListener);

		// Install the list's default focus listener
		dataList.installDefaultFocusListener();
		
		// Listen for focus on the tree as well
        tree.setFocusable(true);
        // The tree is registered too, so focusGained can tell which component was active last.
        tree.addFocusListener(focusListener);
	}

	public int getViewMode() {
		return mode;
	}

	public void setViewMode(int mode) {
		this.mode = mode;
		initGUI();
	}

	public Toolbar getToolbar() {
		return null;
	}

	/**
	 * Returns null for any mode other than MODE_LIST.
	 */
	public Component getComponent() {
		if (mode == MODE_LIST) {
			return dataListScroller;
		}
		return null;
	}

	public void pageWillBecomeVisible(Object source) {
		setVisible(true);
	}
	
	public void pageWillBecomeInvisible() {
		setVisible(false);
	}

	public void load(Object source) {
		// Sources that are not DBbrowserTreeNode are ignored, and no actions are enabled for them.
		if (source instanceof DBbrowserTreeNode) {
			// Enable the node actions
			if (appContext != null) {
	            appContext.setActionEnabled("Up", true);
	            appContext.setActionEnabled("Rename", true);
	            appContext.setActionEnabled("Delete", true);
	            appContext.setActionEnabled("Folder", true);
	            appContext.setActionEnabled("SelectAll", true);
			}

            DBbrowserTreeNode nodeSource = (DBbrowserTreeNode) source;
			if (mode == MODE_LIST) {
				loadListData(nodeSource);
			}
		}
	}

	/**
	 * Load data for list component.
	 */
	private void loadListData(DBbrowserTreeNode nodeSource) {
		Vector data = nodeSource.getNodeData();
		// Node data that is already cached is shown directly. Null means it has not been loaded
		// yet, so the tree model is asked to build it for this panel.
		if (data != null) {
			try {
				// An out-of-bounds error while clearing is ignored so the new data still gets
				// loaded.
				dataListModel.clear();
			} catch (ArrayIndexOutOfBoundsException aofbe) {
                // nothing...
            }
			for (int i = 0; i < data.size(); i++) {
				dataListModel.addElement(data.elementAt(i));
				dataList.repaint();
			}
		} else {
			((DBbrowserTreeModel) tree.getModel()).buildData(nodeSource, this);
		}
	}

	public Env getConfig() {
		return env;
	}

	public void setConfig(Env env) {
		this.env = env;
	}

	public void add() {
	}

	public void delete() {
		if (mode == MODE_LIST) {
			listDelete();
		}
	}

	/**
	 * Get the selected values from the dataList panel, and remove
	 * the DBbrowserTreeNode for the selected collection, and their sub-node's
	 * instances. Also set new data in the tree node.
	 */
	private void listDelete() {
        JComboBox box = null;
        // Both arrays are taken before any element is removed. They follow the same ascending
        // index order, so dataValue[i] belongs to dataIndex[i].
        final int[] dataIndex = dataList.getSelectedIndices();
        final Object[] dataValue = dataList.getSelectedValues();
		if (opThread == null) {
			// Created on the first delete and reused after that. cleanUp ends it and clears the
			// field, so a later delete starts a new one.
			opThread = new OpThread(this.getClass().getName(), 1);
			opThread.start();
		}
        // One slot per selected item. Slots for selected values that are not ResourceDescriptor
        // stay null.
        final ResourceDescriptor[] toDelete = new ResourceDescriptor[dataIndex.length];
        for (int i = 0; i < dataIndex.length; i++) {
            if (dataValue[i] instanceof ResourceDescriptor) {
                toDelete[i] = (ResourceDescriptor) dataValue[i];
            }
        }
        dataToBeDeleted = toDelete;
        final DBbrowserTreeNode node = (DBbrowserTreeNode) tree.getLastSelectedPathComponent();
        opThread.addOp(new Operation() {
            public Object execute() {
                try {
                    DBbrowserTreeNode node = (DBbrowserTreeNode) tree.getLastSelectedPathComponent();
                    if (node != null) {
                        DirectoryView view = 
                            ((DBbrowserTreeModel) tree.getModel()).getDirectoryView(node.getDirectoryViewType());
                        view.deleteResources(toDelete);
                    }
                } catch (SystemException e) {
					// For example, the message "Locked" gives "Locked.\nPlease refresh.". A null
					// message gives only "\nPlease refresh.".
					String msg = (e.getMessage() != null ? e.getMessage() + "." : "") + "\nPlease refresh.";
					String title = "Error during delete";
					if (appContext != null) {
						appContext.showErrorDialog(title, msg);
					}
					else {
						JOptionPane.showInternalConfirmDialog(dataList, msg, title, JOptionPane.YES_NO_OPTION);
					}
                } catch (AccessControlException ac) {
					// A null message falls back to "Operation failed.".
					String msg = (ac.getMessage() != null ? ac.getMessage() + "." : "Operation failed.");
					String title = "Error during delete";
					if (appContext != null) {
						appContext.showErrorDialog(title, msg);
					}
					else {
						JOptionPane.showInternalConfirmDialog(dataList, msg, title, JOptionPane.YES_NO_OPTION);
					}
				}
                return null;
            }
        });
        
        if (appContext != null) {
            AxxLocationbar locationBar = (AxxLocationbar) appContext.get(AxxLocationbar.class);
            box = locationBar.getComboBox();
        }
        // Runs from the highest index down so each removal leaves the lower indices still to be
        // removed unchanged. For example, with [1, 3], index 3 goes first and index 1 stays valid.
        for (int i = dataIndex.length - 1; i >= 0; i--) {
			Object value = dataValue[i];
			if (value instanceof ResourceDescriptor) {
                dataToBeDeleted[i] = (ResourceDescriptor) value;
                if (((ResourceDescriptor) value).isDirectory()) {
                    String targetName = value.toString();
                    if (node != null) {
                        Enumeration children = node.breadthFirstEnumeration();
                        boolean found = false;
                        while (children.hasMoreElements() && !found) {
                            DBbrowserTreeNode child = (DBbrowserTreeNode) children.nextElement();
                            // Only the first node with this name, in breadth-first order, is
                            // removed from the tree.
                            if (targetName.equals(child.toString())) {
                                child.removeAllChildren();
                                DBbrowserTreeNode parent = (DBbrowserTreeNode) child.getParent();
                                if (parent != null) {
                                    parent.remove(child);
                                }
                                ((DBbrowserTreeModel) tree.getModel()).nodeStructureChanged(parent);
                                found = true;
                            }
                        }
                    }                
                	if (box != null) {
                		HistoryComboBoxModel model = (HistoryComboBoxModel) 
                										box.getModel();
                		// Removes only the first location-history entry whose label equals the
                		// deleted directory name.
                		for (int k = 0; k < model.getSize(); k++) {
                			TreeNodeAddress element = 
                                (TreeNodeAddress) model.getElementAt(k);
                			if (element.getLabel().equals(targetName)) {
                			    try {
                				    model.removeElementAt(k);
                				    break;
                			    } catch (Exception e) {
                                    // nothing...
                                }
                			}
                		}
                	}
                }
			}
			((DBbrowserViewListModel) dataList.getModel()).removeElementAt(dataIndex[i]);
		}
		
        // The node's cached data is pruned as well, so reloading the node does not show the
        // deleted entries again. Matching is by name, and only the first match is removed per
        // deleted value.
        if (node != null) {
            Vector rootData = node.getNodeData();
            if (rootData != null) {
                for (int j = 0; j < dataValue.length; j++) {
                    String targetName = dataValue[j].toString();
                    for (int i = 0; i < rootData.size(); i++) {
                        ResourceDescriptor child = (ResourceDescriptor) rootData.elementAt(i);
                        if (targetName.equals(child.getName())) {
                            rootData.remove(i);
                            break;
                        }
                    }
                }
                node.setNodeData(rootData);
            }
        }
	}

	public void selectAll() {
		if (mode == MODE_LIST) {
            dataList.getListCellEditor().cancelCellEditing();
			dataList.clearSelection();
			dataList.setSelectionInterval(0, dataList.getModel().getSize() - 1);
			dataList.repaint();
		}
	}

	public void resetListIndexes() {
		if (mode == MODE_LIST) {
			dataList.resetIndexes();
		}
	}

	public void invertSelection() {
		if (mode == MODE_LIST) {
            dataList.getListCellEditor().cancelCellEditing();
			dataList.resetIndexes();
			// For example, with 4 items and 1 and 3 selected, the result selects 0 and 2.
			int num = dataList.getModel().getSize();
			int[] indices = dataList.getSelectedIndices();
			dataList.clearSelection();
			for (int i = 0; i < num; i++) {
				boolean status = false;
                for (int j = 0; !status && j < indices.length; j++) {
                    status = (indices[j] == i);
                }
				if (!status)
					dataList.addSelectionInterval(i, i);
			}
		}
	}

	public void clearSelection() {
		if (mode == MODE_LIST) {
            dataList.getListCellEditor().cancelCellEditing();
			dataList.resetIndexes();
			dataList.clearSelection();
			dataList.repaint();
		}
	}

	public void toggleCellSelection() {
	}

	public void clearData() {
		if (mode == MODE_LIST) {
            dataList.getListCellEditor().cancelCellEditing();
			dataList.resetIndexes();
			((DBbrowserViewListModel) dataList.getModel()).clear();
		}
	}

	public void cleanUp() {
		if (opThread != null) {
			opThread.endThread();
			opThread = null;
		}
		if (tree != null) {
			tree.removeFocusListener(focusListener);
		}
		// The list is cleaned up only in list mode and only if it implements ICleanUp.
		if (mode == MODE_LIST
			&& dataList != null 
			&& dataList instanceof ICleanUp) {
			((ICleanUp) dataList).cleanUp();
		}
	}

	/**
	 * Returns -1 if neither component has had focus yet, LAST_ACTIVE_TREE or LAST_ACTIVE_LIST.
	 */
	public int getLastActiveComponentReference() {
		return lastActiveComponentReference;
	}

}
