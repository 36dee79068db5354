package no.dravivio.client.gui.tree;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import no.dravivio.client.gui.AxxTree;
import no.dravivio.client.util.GUIMOID;

/**
 * A tree of managed objects with a check box at each {@link CheckedMOIDTreeNode}; clicking the
 * node toggles it, unless the node is disabled (shown greyed).
 */
public class CheckedMOIDTree extends AxxTree
{
    private static final long serialVersionUID = 1L;

    public CheckedMOIDTree()
    {
        setCellRenderer(new CheckRenderer());
        // The model's real root holds no object (its one child is the TMN root): it isn't shown.
        setRootVisible(false);
        setShowsRootHandles(true);
        addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                TreePath path = getPathForLocation(e.getX(), e.getY());
                if (path != null && isEnabled() && path.getLastPathComponent() instanceof CheckedMOIDTreeNode
                    && ((CheckedMOIDTreeNode) path.getLastPathComponent()).isEnabled())
                {
                    CheckedMOIDTreeNode node = (CheckedMOIDTreeNode) path.getLastPathComponent();
                    node.setChecked(!node.isChecked());
                    ((javax.swing.tree.DefaultTreeModel) getModel()).nodeChanged(node);
                }
            }
        });
    }

    private static class CheckRenderer extends DefaultTreeCellRenderer
    {
        private final JCheckBox check = new JCheckBox();

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            if (!(value instanceof CheckedMOIDTreeNode) || ((CheckedMOIDTreeNode) value).getMOID() == null)
            {
                return this;
            }
            CheckedMOIDTreeNode node = (CheckedMOIDTreeNode) value;
            GUIMOID moid = GUIMOID.getInstance(node.getMOID());
            check.setSelected(node.isChecked());
            check.setText(moid.getLabel());
            check.setIcon(null);
            check.setOpaque(false);
            check.setEnabled(tree.isEnabled() && node.isEnabled());
            return check;
        }
    }
}
