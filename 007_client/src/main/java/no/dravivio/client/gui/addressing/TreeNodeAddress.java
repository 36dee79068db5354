package no.dravivio.client.gui.addressing;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

/**
 * An address of a node in a tree: its text is the labels from the root down joined with "/", its
 * label the node's own label.
 */
public class TreeNodeAddress extends Address {

    private TreeNode treeNode;

    public TreeNodeAddress(Icon icon, TreeNode treeNode) {
        super(pathOf(treeNode));
        this.treeNode = treeNode;
        setIcon(icon);
        setLabel(String.valueOf(treeNode));
    }

    private static String pathOf(TreeNode node) {
        StringBuffer buf = new StringBuffer();
        for (TreeNode n = node; n != null; n = n.getParent()) {
            buf.insert(0, n.getParent() != null ? "/" + n : String.valueOf(n));
        }
        return buf.toString();
    }

    public TreeNode getTreeNode() {
        return treeNode;
    }
}
