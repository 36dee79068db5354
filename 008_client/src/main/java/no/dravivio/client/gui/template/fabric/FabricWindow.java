package no.dravivio.client.gui.template.fabric;

import java.awt.BorderLayout;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;

import no.dravivio.client.gui.AxxScrollPane;
import no.dravivio.client.gui.AxxTree;
import no.dravivio.client.gui.ClosePane;
import no.dravivio.client.gui.SplitPane;
import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.addressing.TreeNodeAddress;
import no.dravivio.client.gui.template.CommonWindow;
import no.dravivio.client.gui.template.IPanel;
import no.dravivio.client.gui.template.TablePanel;
import no.dravivio.common.Env;
import no.dravivio.common.OpThread;
import no.dravivio.common.Operation;
import no.dravivio.common.lang.TranslationManager;

/**
 * An explorer-like window editing the objects of a fabric: a tree on the left (in
 * {@link #closePane}, itself the left side of a split pane) and on the right the page
 * registered for the class of the tree node chosen. A page is shown for its source (the node),
 * and reads its rows on the window's thread ({@link #opThread}).
 */
public abstract class FabricWindow extends CommonWindow implements IFabricWindow {

    private static final String DIVIDER = "FabricWindow_Divider";

    /** The window's thread for reading and saving. */
    protected OpThread opThread;

    /** The pane of the tree. */
    protected ClosePane closePane;

    private AxxTree tree;
    private SplitPane center;
    private ClosePane contentPane;
    private final Map panels = new LinkedHashMap();
    private IPanel current;
    private Object source;
    private boolean editable = true;

    public void initUI(String[] actions) {
        super.initUI(actions);
        opThread = new OpThread(getClass().getName(), 1);
        opThread.start();

        tree = new AxxTree();
        closePane = new ClosePane("", new AxxScrollPane(tree));
        closePane.getCloseButton().setVisible(false);
        contentPane = new ClosePane("");
        contentPane.getCloseButton().setVisible(false);
        center = new SplitPane(SplitPane.HORIZONTAL_SPLIT, closePane, contentPane);
        center.setDividerLocation(250);
        setLayout(new BorderLayout());
        add(center, BorderLayout.CENTER);

        tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                nodeSelected(tree.getSelectedNode());
            }
        });
        if (appContext != null) {
            appContext.setActive(IFabricWindow.class, this);
        }
    }

    /**
     * @return the tree of the window
     */
    public AxxTree getTree() {
        return tree;
    }

    /**
     * Sets the title of the tree pane.
     */
    public void setContentTitle(String title) {
        closePane.setText(TranslationManager.getInstance().getString(title));
    }

    /**
     * Registers the page shown for the nodes of a class.
     */
    public void addPanel(Class nodeClass, IPanel panel) {
        panels.put(nodeClass, panel);
    }

    /**
     * @return the page registered for a node class (or one of its superclasses), or null
     */
    public IPanel getPanel(Class nodeClass) {
        for (Class c = nodeClass; c != null; c = c.getSuperclass()) {
            IPanel panel = (IPanel) panels.get(c);
            if (panel != null) {
                return panel;
            }
        }
        return null;
    }

    /**
     * @return the page shown, or null
     */
    public IPanel getPanel() {
        return current;
    }

    /**
     * Sets the page taken as shown, without showing it (null: none is, so the next page shown
     * does not hide it first).
     */
    public void setCurrent(IPanel panel) {
        current = panel;
    }

    /**
     * Sets the object (tree node) the pages show.
     */
    public void setSource(Object source) {
        this.source = source;
    }

    /**
     * Shows a page for the source: the page shown before is told it is hidden, the page is told
     * it becomes visible and reads its rows on the window's thread; a table page then shows the
     * count of its rows.
     */
    public void showPanel(final IPanel panel) {
        if (current != null && current != panel) {
            current.pageWillBecomeInvisible();
        }
        current = panel;
        if (panel == null) {
            contentPane.setComponent(null);
            return;
        }
        contentPane.setComponent(panel.getComponent());
        contentPane.setText(source != null ? source.toString() : "");
        contentPane.revalidate();
        contentPane.repaint();
        final Object src = source;
        panel.pageWillBecomeVisible(src);
        opThread.addOp(new Operation() {
            public Object execute() {
                try {
                    panel.load(src);
                    if (panel instanceof TablePanel) {
                        ((TablePanel) panel).showInfo();
                    }
                } catch (Throwable t) {
                    log.error("Unable to read the data of " + src, t);
                    showExceptionDialog("Unable to read the data of " + src, t);
                }
                return null;
            }
        });
    }

    private void nodeSelected(Object node) {
        if (node == null) {
            return;
        }
        IPanel panel = getPanel(node.getClass());
        if (panel != null) {
            setSource(node);
            showPanel(panel);
        }
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Sets whether the fabric may be changed; set before initUI.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * @return the address of the tree node chosen
     */
    public Address getAddress() {
        Object node = tree != null ? tree.getSelectedNode() : null;
        if (node instanceof TreeNode) {
            return new TreeNodeAddress(null, (TreeNode) node);
        }
        return super.getAddress();
    }

    /**
     * Chooses the tree node of a tree-node address.
     */
    public void setAddress(Address address) {
        super.setAddress(address);
        if (address instanceof TreeNodeAddress && tree != null) {
            TreeNode node = ((TreeNodeAddress) address).getTreeNode();
            if (node != null) {
                tree.setSelectedNode(node);
            }
        }
    }

    /**
     * @return whether a page has changes not saved
     */
    public boolean isEdited() {
        for (Iterator i = panels.values().iterator(); i.hasNext();) {
            Object p = i.next();
            if (p instanceof TablePanel && ((TablePanel) p).isEdited()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks whether changes not saved are to be saved first.
     *
     * @return false when the user cancels
     */
    public boolean askSaveChangesAll() {
        if (!isEdited()) {
            return true;
        }
        int answer = showWarningDialog(TranslationManager.getInstance().getString("$SAVE_CHANGES"),
                JOptionPane.YES_NO_CANCEL_OPTION);
        if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION) {
            return false;
        }
        if (answer == JOptionPane.YES_OPTION) {
            save();
        }
        return true;
    }

    /**
     * Saves the changes of the pages.
     */
    public void save() {
        for (Iterator i = panels.values().iterator(); i.hasNext();) {
            Object p = i.next();
            if (p instanceof FabricPanel) {
                ((FabricPanel) p).save();
            }
        }
    }

    /**
     * Stops the reading of the pages.
     */
    public void clear() {
        for (Iterator i = panels.values().iterator(); i.hasNext();) {
            Object p = i.next();
            if (p instanceof TablePanel) {
                ((TablePanel) p).stop();
            }
        }
    }

    public void cleanUp() {
        if (opThread != null) {
            opThread.endThread();
        }
        super.cleanUp();
    }

    public Env getConfig() {
        Env env = super.getConfig();
        if (center != null) {
            env.set(DIVIDER, new Integer(center.getDividerLocation()));
        }
        return env;
    }

    public void setConfig(Env env) {
        super.setConfig(env);
        if (center != null) {
            center.setDividerLocation(env.getInt(DIVIDER, 250));
        }
    }

    public abstract Object[] getSelectedFreeObjects();

    public abstract void synchronizeFreeList(ItemEvent e);

}
