package no.dravivio.client.appl.dbbrowser;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.tree.TreeModel;

import no.dravivio.client.gui.ApplicationContext;
import no.dravivio.client.gui.AxxTree;
import no.dravivio.common.DirectoryView;
import no.dravivio.common.ResourceDescriptor;

/**
 * Renames an entry of the DB browser list in place: a text field over the entry; Enter (or
 * leaving the field) renames the resource in its storage, Escape cancels. The directory is the
 * one of the node selected in the tree; a renamed directory is renamed in the tree too.
 */
public class DBbrowserViewListEditor extends AbstractCellEditor {

    private static final long serialVersionUID = 1L;

    protected ApplicationContext appContext;
    protected AxxTree tree;
    protected final JTextField field = new JTextField();
    protected JList list;
    protected int editingIndex = -1;
    protected Object editingValue;
    private boolean ending;

    /**
     * @param appContext the context holding the tree (under AxxTree.class); errors are shown by
     *            it
     */
    public DBbrowserViewListEditor(ApplicationContext appContext) {
        this.appContext = appContext;
        if (appContext != null) {
            this.tree = (AxxTree) appContext.get(AxxTree.class);
        }
        init();
    }

    /**
     * @param tree the tree whose selected node holds the listed directory
     */
    public DBbrowserViewListEditor(AxxTree tree) {
        this.tree = tree;
        init();
    }

    private void init() {
        field.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stopCellEditing();
            }
        });
        field.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    cancelCellEditing();
                    e.consume();
                }
            }
        });
        field.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    stopCellEditing();
                }
            }
        });
    }

    /**
     * Puts the text field over an entry of a list. Only resources and directories can be renamed.
     *
     * @return whether editing started
     */
    public boolean startEditing(JList list, int index) {
        if (isEditing()) {
            stopCellEditing();
        }
        if (list == null || index < 0 || index >= list.getModel().getSize()) {
            return false;
        }
        Object value = list.getModel().getElementAt(index);
        if (!(value instanceof ResourceDescriptor)) {
            return false;
        }
        Rectangle r = list.getCellBounds(index, index);
        if (r == null) {
            return false;
        }
        this.list = list;
        this.editingIndex = index;
        this.editingValue = value;
        field.setText(((ResourceDescriptor) value).getName());
        field.setFont(list.getFont());
        // leave the icon visible
        int iconWidth = DBbrowserViewListRenderer.iconFor(((ResourceDescriptor) value).isDirectory()) != null
                ? DBbrowserViewListRenderer.iconFor(((ResourceDescriptor) value).isDirectory()).getIconWidth() + 4 : 0;
        field.setBounds(r.x + iconWidth, r.y, Math.max(40, r.width - iconWidth), r.height);
        list.add(field);
        list.ensureIndexIsVisible(index);
        list.revalidate();
        list.repaint();
        field.selectAll();
        field.requestFocusInWindow();
        return true;
    }

    public boolean isEditing() {
        return list != null && editingValue != null;
    }

    /**
     * The index being edited, or -1.
     */
    public int getEditingIndex() {
        return isEditing() ? editingIndex : -1;
    }

    public Object getCellEditorValue() {
        return field.getText().trim();
    }

    /**
     * Ends editing and renames the entry when the name changed.
     */
    public boolean stopCellEditing() {
        if (!isEditing() || ending) {
            return true;
        }
        String newName = (String) getCellEditorValue();
        ResourceDescriptor rd = (ResourceDescriptor) editingValue;
        JList l = list;
        endEditing();
        if (newName.length() > 0 && !newName.equals(rd.getName())) {
            ResourceDescriptor renamed = rename(rd, newName);
            if (renamed != null && l.getModel() instanceof DBbrowserViewListModel) {
                ((DBbrowserViewListModel) l.getModel()).replace(rd, renamed);
            }
        }
        fireEditingStopped();
        return true;
    }

    public void cancelCellEditing() {
        if (!isEditing() || ending) {
            return;
        }
        endEditing();
        fireEditingCanceled();
    }

    private void endEditing() {
        ending = true;
        try {
            JList l = list;
            list = null;
            editingValue = null;
            editingIndex = -1;
            l.remove(field);
            l.revalidate();
            l.repaint();
            l.requestFocusInWindow();
        }
        finally {
            ending = false;
        }
    }

    /**
     * Renames a resource of the directory selected in the tree, and updates the tree node's
     * listing (and, for a directory, its node).
     *
     * @return the renamed resource, or null when it failed
     */
    protected ResourceDescriptor rename(ResourceDescriptor rd, String newName) {
        if (tree == null || !(tree.getLastSelectedPathComponent() instanceof DBbrowserTreeNode)) {
            showError("No directory is selected");
            return null;
        }
        TreeModel tm = tree.getModel();
        if (!(tm instanceof DBbrowserTreeModel)) {
            showError("No database directory is shown");
            return null;
        }
        DBbrowserTreeModel model = (DBbrowserTreeModel) tm;
        DBbrowserTreeNode node = (DBbrowserTreeNode) tree.getLastSelectedPathComponent();
        if (rd.isDirectory()) {
            for (int i = 0; i < node.getChildCount(); i++) {
                DBbrowserTreeNode child = (DBbrowserTreeNode) node.getChildAt(i);
                if (rd.equals(child.getResourceDescriptor())) {
                    // the controller renames in storage, node data and tree (errors shown there)
                    return model.getEditNodeController().rename(child, newName) ? child.getResourceDescriptor() : null;
                }
            }
        }
        try {
            DirectoryView view = model.getDirectoryView(node.getDirectoryViewType());
            ResourceDescriptor renamed = view.renameResource(rd, newName);
            Vector data = node.getNodeData();
            if (data != null) {
                int i = data.indexOf(rd);
                if (i >= 0) {
                    data.set(i, renamed);
                }
            }
            return renamed;
        }
        catch (RuntimeException e) {
            showError((e.getMessage() != null ? e.getMessage() + "." : "Operation failed.") + "\nPlease refresh.");
            return null;
        }
    }

    protected void showError(String msg) {
        String title = "Error during rename";
        if (appContext != null) {
            appContext.showErrorDialog(title, msg);
        }
        else {
            JOptionPane.showMessageDialog(tree, msg, title, JOptionPane.ERROR_MESSAGE);
        }
    }
}
