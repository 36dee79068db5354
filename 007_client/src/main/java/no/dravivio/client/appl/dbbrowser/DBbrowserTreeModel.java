package no.dravivio.client.appl.dbbrowser;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import no.dravivio.client.gui.AxxTree;
import no.dravivio.common.DirectoryView;
import no.dravivio.common.ICleanUp;
import no.dravivio.common.Logger;
import no.dravivio.common.ResourceDescriptor;
import no.dravivio.common.db.Storage;

/**
 * The directories of one or more database storages ("map", "image", "template" ...) as a tree of
 * {@link DBbrowserTreeNode}s. With one storage its root directory is the tree root; with several
 * a grouping root holds one root directory per storage. Subdirectories are read when a node is
 * first expanded; the full listing of a directory (also its resources) is read for the list view
 * by {@link #buildData}. Renaming a node in the tree renames the directory in the storage, and
 * {@link #getEditNodeController()} makes new folders.
 */
public class DBbrowserTreeModel extends DefaultTreeModel implements ICleanUp {

    private static final long serialVersionUID = 1L;

    /** Label of the grouping root when several storages are shown. */
    public static final String ROOT_LABEL = "Database";

    /** Name given to a new folder (with " (n)" added when taken). */
    public static final String NEW_FOLDER_NAME = "New Folder";

    /** Directories first, then by name ignoring case. */
    public static final Comparator DESCRIPTOR_ORDER = new Comparator() {
        public int compare(Object o1, Object o2) {
            ResourceDescriptor r1 = (ResourceDescriptor) o1;
            ResourceDescriptor r2 = (ResourceDescriptor) o2;
            if (r1.isDirectory() != r2.isDirectory()) {
                return r1.isDirectory() ? -1 : 1;
            }
            return r1.getName().compareToIgnoreCase(r2.getName());
        }
    };

    protected AxxTree tree;
    protected String[] types;
    protected final Map views = new HashMap();
    protected boolean focusJustGained = false;
    protected EditNodeController editNodeController = new EditNodeController();

    private final TreeWillExpandListener expandListener = new TreeWillExpandListener() {
        public void treeWillExpand(TreeExpansionEvent e) {
            Object last = e.getPath().getLastPathComponent();
            if (last instanceof DBbrowserTreeNode) {
                DBbrowserTreeNode node = (DBbrowserTreeNode) last;
                if (!node.isChildrenLoaded() && node.getResourceDescriptor() != null) {
                    loadChildren(node);
                }
            }
        }

        public void treeWillCollapse(TreeExpansionEvent e) {
        }
    };

    /**
     * @param tree the tree that shows the model (listened to for expansion, given the label
     *            editor)
     * @param types the storage ids, e.g. { "map" }
     */
    public DBbrowserTreeModel(AxxTree tree, String[] types) {
        super(createRoot(types));
        this.tree = tree;
        this.types = (types != null) ? types.clone() : new String[0];
        if (tree != null) {
            tree.addTreeWillExpandListener(expandListener);
            tree.setCellEditor(new LabelEditor(tree));
        }
        DBbrowserTreeNode root = (DBbrowserTreeNode) getRoot();
        if (root.getResourceDescriptor() != null) {
            loadChildren(root);
        }
        else {
            for (int i = 0; i < root.getChildCount(); i++) {
                loadChildren((DBbrowserTreeNode) root.getChildAt(i));
            }
        }
    }

    private static DBbrowserTreeNode createRoot(String[] types) {
        if (types != null && types.length == 1) {
            return storageRoot(types[0]);
        }
        DBbrowserTreeNode root = new DBbrowserTreeNode(ROOT_LABEL);
        for (int i = 0; types != null && i < types.length; i++) {
            root.add(storageRoot(types[i]));
        }
        return root;
    }

    private static DBbrowserTreeNode storageRoot(String type) {
        // the root of every storage view is "<storage>://" (see DirectoryView.getRoot)
        ResourceDescriptor rd = no.dravivio.common.ResourceDescriptorFactory.create(type + "://", true);
        return new DBbrowserTreeNode(rd, type, type);
    }

    /**
     * The storage ids shown.
     */
    public String[] getTypes() {
        return types.clone();
    }

    /**
     * The directory view of a storage, made on first use and kept until {@link #cleanUp()}.
     *
     * @param type the storage id
     */
    public synchronized DirectoryView getDirectoryView(String type) {
        DirectoryView view = (DirectoryView) views.get(type);
        if (view == null) {
            view = Storage.getDirectoryView(type);
            views.put(type, view);
        }
        return view;
    }

    /**
     * Reads a directory's listing, sorted directories first.
     */
    protected Vector readListing(DBbrowserTreeNode node) {
        ResourceDescriptor dir = node.getResourceDescriptor();
        DirectoryView view = getDirectoryView(node.getDirectoryViewType());
        ResourceDescriptor[] res = view.getResources(dir);
        List list = new ArrayList();
        for (int i = 0; res != null && i < res.length; i++) {
            list.add(res[i]);
        }
        Collections.sort(list, DESCRIPTOR_ORDER);
        return new Vector(list);
    }

    /**
     * Reads the directory of a node and makes its subdirectory nodes; the listing becomes the
     * node data. A failure is shown and leaves the node unread.
     *
     * @return whether the directory could be read
     */
    public boolean loadChildren(DBbrowserTreeNode node) {
        if (node.getResourceDescriptor() == null) {
            return true;
        }
        Cursor old = null;
        if (tree != null) {
            old = tree.getCursor();
            tree.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        try {
            Vector data = readListing(node);
            node.setNodeData(data);
            syncChildren(node, data);
            return true;
        }
        catch (RuntimeException e) {
            showError("Could not read directory " + node.getLabel(), e);
            return false;
        }
        finally {
            if (tree != null) {
                tree.setCursor(old);
            }
        }
    }

    /**
     * Makes the subdirectory nodes of a node match a listing, keeping nodes (and what they have
     * read) of directories still there.
     */
    protected void syncChildren(DBbrowserTreeNode node, Vector data) {
        Map existing = new HashMap();
        for (int i = 0; i < node.getChildCount(); i++) {
            DBbrowserTreeNode child = (DBbrowserTreeNode) node.getChildAt(i);
            existing.put(child.getResourceDescriptor(), child);
        }
        node.removeAllChildren();
        for (int i = 0; i < data.size(); i++) {
            ResourceDescriptor rd = (ResourceDescriptor) data.elementAt(i);
            if (rd.isDirectory()) {
                DBbrowserTreeNode child = (DBbrowserTreeNode) existing.get(rd);
                if (child == null) {
                    child = new DBbrowserTreeNode(rd, node.getDirectoryViewType());
                }
                node.add(child);
            }
        }
        node.setChildrenLoaded(true);
        nodeStructureChanged(node);
    }

    /**
     * Reads the listing of a node for a view panel and loads the panel with it.
     *
     * @param node the node
     * @param panel the panel to load, or null
     */
    public void buildData(DBbrowserTreeNode node, DBbrowserViewPanel panel) {
        if (node.getResourceDescriptor() == null) {
            // a grouping node lists the root directories of its storages
            Vector data = new Vector();
            for (int i = 0; i < node.getChildCount(); i++) {
                ResourceDescriptor rd = ((DBbrowserTreeNode) node.getChildAt(i)).getResourceDescriptor();
                if (rd != null) {
                    data.add(rd);
                }
            }
            node.setNodeData(data);
        }
        else if (!loadChildren(node)) {
            return;
        }
        if (panel != null) {
            panel.load(node);
        }
    }

    /**
     * Reads a node's directory again.
     */
    public void refresh(DBbrowserTreeNode node) {
        node.setNodeData(null);
        loadChildren(node);
    }

    /**
     * Set by the view panel when the tree gets the focus back from the list.
     */
    public void setFocusJustGained(boolean focusJustGained) {
        this.focusJustGained = focusJustGained;
    }

    public boolean isFocusJustGained() {
        return focusJustGained;
    }

    /**
     * Makes, renames and deletes directories for the tree.
     */
    public EditNodeController getEditNodeController() {
        return editNodeController;
    }

    /**
     * An edited label renames the directory in its storage; other values are ignored.
     */
    public void valueForPathChanged(TreePath path, Object newValue) {
        Object last = path.getLastPathComponent();
        if (last instanceof DBbrowserTreeNode && newValue != null) {
            editNodeController.rename((DBbrowserTreeNode) last, newValue.toString().trim());
        }
    }

    /**
     * Stops listening to the tree and closes the directory views.
     */
    public void cleanUp() {
        if (tree != null) {
            tree.removeTreeWillExpandListener(expandListener);
        }
        synchronized (this) {
            Iterator it = views.values().iterator();
            while (it.hasNext()) {
                try {
                    ((DirectoryView) it.next()).cleanUp();
                }
                catch (RuntimeException e) {
                    Logger.getLogger().debug("Could not clean up directory view", e);
                }
            }
            views.clear();
        }
    }

    protected void showError(String message, Throwable t) {
        Logger.getLogger().error(message, t);
        String detail = (t != null && t.getMessage() != null) ? message + ":\n" + t.getMessage() : message;
        JOptionPane.showMessageDialog(tree, detail, "DB Browser", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * A name not used by the listing of a directory: base, else "base (2)", "base (3)" ...
     */
    public static String uniqueName(Vector listing, String base) {
        List names = new ArrayList();
        for (int i = 0; listing != null && i < listing.size(); i++) {
            names.add(((ResourceDescriptor) listing.elementAt(i)).getName().toLowerCase());
        }
        String name = base;
        for (int n = 2; names.contains(name.toLowerCase()); n++) {
            name = base + " (" + n + ")";
        }
        return name;
    }

    /**
     * Directory operations on tree nodes.
     */
    public class EditNodeController {

        /**
         * The selected node, or the root.
         */
        protected DBbrowserTreeNode target() {
            Object sel = (tree != null) ? tree.getSelectedNode() : null;
            if (sel instanceof DBbrowserTreeNode && ((DBbrowserTreeNode) sel).getResourceDescriptor() != null) {
                return (DBbrowserTreeNode) sel;
            }
            DBbrowserTreeNode root = (DBbrowserTreeNode) getRoot();
            return (root.getResourceDescriptor() != null) ? root : null;
        }

        /**
         * Makes a new folder in the selected directory, selects it and starts editing its name.
         *
         * @return the new node, or null
         */
        public DBbrowserTreeNode newFolder() {
            DBbrowserTreeNode parent = target();
            if (parent == null) {
                return null;
            }
            if (parent.getNodeData() == null && !loadChildren(parent)) {
                return null;
            }
            try {
                String name = uniqueName(parent.getNodeData(), NEW_FOLDER_NAME);
                DirectoryView view = getDirectoryView(parent.getDirectoryViewType());
                ResourceDescriptor rd = view.createDirectory(parent.getResourceDescriptor(), name);
                Vector data = parent.getNodeData();
                data.add(rd);
                Collections.sort(data, DESCRIPTOR_ORDER);
                syncChildren(parent, data);
                DBbrowserTreeNode child = findChild(parent, rd);
                if (child != null && tree != null) {
                    tree.setSelectedNode(child);
                    if (tree.isEditable()) {
                        tree.startEditingAtPath(new TreePath(child.getPath()));
                    }
                }
                return child;
            }
            catch (RuntimeException e) {
                showError("Could not create folder", e);
                return null;
            }
        }

        /**
         * Renames the directory of a node. Storage roots and grouping nodes keep their names.
         *
         * @return whether it was renamed
         */
        public boolean rename(DBbrowserTreeNode node, String newName) {
            ResourceDescriptor rd = node.getResourceDescriptor();
            DBbrowserTreeNode parent = (DBbrowserTreeNode) node.getParent();
            if (rd == null || parent == null || parent.getResourceDescriptor() == null
                    || newName == null || newName.length() == 0 || newName.equals(rd.getName())) {
                return false;
            }
            try {
                DirectoryView view = getDirectoryView(node.getDirectoryViewType());
                ResourceDescriptor renamed = view.renameResource(rd, newName);
                Vector data = parent.getNodeData();
                if (data != null) {
                    int i = data.indexOf(rd);
                    if (i >= 0) {
                        data.set(i, renamed);
                    }
                    Collections.sort(data, DESCRIPTOR_ORDER);
                }
                // what was read below has the old path
                node.reset();
                node.setResourceDescriptor(renamed);
                if (data != null) {
                    syncChildren(parent, data);
                }
                else {
                    nodeChanged(node);
                }
                return true;
            }
            catch (RuntimeException e) {
                showError("Could not rename " + rd.getName(), e);
                return false;
            }
        }

        /**
         * Deletes the directory of a node (with its content) and removes the node.
         *
         * @return whether it was deleted
         */
        public boolean delete(DBbrowserTreeNode node) {
            ResourceDescriptor rd = node.getResourceDescriptor();
            DBbrowserTreeNode parent = (DBbrowserTreeNode) node.getParent();
            if (rd == null || parent == null || parent.getResourceDescriptor() == null) {
                return false;
            }
            try {
                getDirectoryView(node.getDirectoryViewType()).deleteResource(rd);
                if (parent.getNodeData() != null) {
                    parent.getNodeData().remove(rd);
                }
                removeNodeFromParent(node);
                return true;
            }
            catch (RuntimeException e) {
                showError("Could not delete " + rd.getName(), e);
                return false;
            }
        }

        private DBbrowserTreeNode findChild(DBbrowserTreeNode parent, ResourceDescriptor rd) {
            for (int i = 0; i < parent.getChildCount(); i++) {
                DBbrowserTreeNode child = (DBbrowserTreeNode) parent.getChildAt(i);
                if (rd.equals(child.getResourceDescriptor())) {
                    return child;
                }
            }
            return null;
        }
    }

    /**
     * Edits a node's name (not its user object's text); only directories below a storage root
     * can be renamed.
     */
    protected static class LabelEditor extends DefaultTreeCellEditor {

        public LabelEditor(JTree tree) {
            super(tree, new DBbrowserNodeRenderer());
        }

        public boolean isCellEditable(EventObject event) {
            TreePath path;
            if (event instanceof MouseEvent) {
                MouseEvent me = (MouseEvent) event;
                path = tree.getPathForLocation(me.getX(), me.getY());
            }
            else {
                path = tree.getSelectionPath();
            }
            if (path == null || !(path.getLastPathComponent() instanceof DBbrowserTreeNode)) {
                return false;
            }
            DBbrowserTreeNode node = (DBbrowserTreeNode) path.getLastPathComponent();
            DBbrowserTreeNode parent = (DBbrowserTreeNode) node.getParent();
            if (node.getResourceDescriptor() == null || parent == null || parent.getResourceDescriptor() == null) {
                return false;
            }
            return super.isCellEditable(event);
        }

        public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected,
                boolean expanded, boolean leaf, int row) {
            Object shown = (value instanceof DBbrowserTreeNode) ? ((DBbrowserTreeNode) value).getLabel() : value;
            return super.getTreeCellEditorComponent(tree, shown, isSelected, expanded, leaf, row);
        }
    }
}
