/*
 * A Swing tree model whose nodes are MOIDTreeNodes built from a parsed tree definition. setTree
 * loads the definition given by an id, sets up the root and starts its refresh. The refresh, close
 * and invalidate methods pass the work to the nodes and fire the structure events. Other methods
 * find nodes by MOID or by MOIDPath and track the single highlighted node. The static flags
 * cached, sorted and duplicates are shared by all instances and are set from the window
 * configuration.
 */
package no.dravivio.client.appl.mgttree;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import no.dravivio.client.gui.addressing.MOIDPath;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.common.Env;
import no.dravivio.mgt.MOID;

/**
 * TreeModel describing the data in the management tree.
 */
public class ManagementTreeModel extends DefaultTreeModel {

    private static final long serialVersionUID = 6687585102271394886L;
    private MOIDTreeNode hilightedNode;
    /**
     * Field initializers run after the super constructor, so this captures the placeholder root
     * passed to super; setTree(null) later replaces it.
     */
    private MOIDTreeNode root = (MOIDTreeNode) getRoot();
    private ManagementTreeQueryNode rootQueryNode;
    /**
     * When false, both close and refresh invalidate the node first, so its children are reloaded
     * rather than reused.
     */
    public static boolean cached = true;
    public static boolean sorted = true;
    public static boolean duplicates = false;

    public ManagementTreeModel() {
        super(new MOIDTreeNode("<root>", null, null));
    }

    public void setTree(String id) {
        if (id != null) {
            ManagementTreeXmlParser p = new ManagementTreeXmlParser(id);
            rootQueryNode = p.getRoot();
            root.setManagementTreeQueryNode(rootQueryNode); // q-node root.
            // A root MOID given in the tree definition wins; without one, the Env object
            // "TREE.ROOT" is used.
            root.setMOID(rootQueryNode.getMoid()); // in case we specify the root moid we reset it here.
            if (root.getMOID() == null) {
                MOID rootMoid = (MOID) Env.getInstance().getObject("TREE.ROOT");
                root.setMOID(rootMoid);
            }
            // The root is invalidated and the views are told that its structure changed before the
            // refresh, so they drop the old children before the new ones load.
            root.invalidate();
            setRoot(root);
            nodeStructureChanged(root);
            root.refresh(this); // refresh the new root.
        } else {
            // A null id swaps in an empty node that has no query node, which clears the tree.
            root = new MOIDTreeNode("", null); // remove all
            setRoot(root);
            nodeStructureChanged(root);
        }
    }

    public void invalidate() {
        root.invalidate();
    }

    /**
     * Find a path to the address.
     * 
     * @param address
     *            The address to search for.
     * @param acceptPartial
     *            Set the search to accept partial addresses.
     * @return The TreePath to the closest matching address in the client, or <code>null</code> if no match was found.
     */
    public TreePath getPathToAddress(MOIDPath address, boolean acceptPartial) {
        TreePath path = null;
        // find the address:
        MOID item = null;
        MOIDTreeNode node = root;
        int level = 0;
        // Element 0 must equal the root's MOID, and each later element is looked up among the
        // children of the previous match. Given [R, A, X] where X is not a child of A,
        // acceptPartial returns the path to A; otherwise the result is null.
        for (int i = 0; i < address.getSize(); i++) {
            item = address.get(i);
            // includes root. Finds the item equal to this one on the same level.
            if (i == 0) {
                // root equality check
                if (node != null && !item.equals(node.getMOID())) {
                    node = null;
                    break;
                }
            } else {
                if (node != null) {
                    Enumeration enumeration = node.children();
                    if (!acceptPartial) {
                        // Without acceptPartial, a miss leaves node null, and it stays null for
                        // every remaining element.
                        node = null;
                    }
                    while (enumeration.hasMoreElements()) {
                        MOIDTreeNode n = (MOIDTreeNode) enumeration.nextElement();
                        if (item.equals(n.getMOID())) {
                            node = n;
                            break;
                        }
                    }
                }
            }
            level++;
        }
        if (node != null) {
            path = new TreePath(node.getPath());
        }
        return path;
    }

    /**
     * Invalidate node if not in cache mode.
     * 
     * @param node
     */
    public void close(MOIDTreeNode node) {
        if (!cached) {
            invalidate(node);
        }
    }

    /**
     * A null address refreshes the whole tree. An address that doesn't fully match refreshes
     * nothing and returns null.
     */
    public MOIDTreeNode refresh(MOIDPath address) {
        MOIDTreeNode node = null;
        if (address != null) {
            TreePath path = getPathToAddress(address, false);
            if (path != null) {
                node = (MOIDTreeNode) path.getLastPathComponent();
            }
        } else { // null is used to refresh whole tree from root...
            node = root;
        }
        refresh(node);
        return node;
    }

    public void refresh(MOIDTreeNode node) {
        if (node != null) {
            if (!cached) {
                node.invalidate();
            }
            node.refresh(this);
        }
    }

    public void invalidate(MOIDTreeNode node) {
        if (node != null) {
            // Listeners are told about a structure change only when the node reports that it
            // actually invalidated something.
            if (node.invalidate()) {
                nodeStructureChanged(node);
            }
        }
    }

    public ArrayList findNodes(MOID moid) {
        return root.findNodes(moid, new ArrayList());
    }

    /**
     * A null path counts as valid. Otherwise the first component must be this root, each next one
     * must be a child of the one before it, and each parent on the way must be valid; the last
     * node's own validity is not checked.
     */
    public boolean isValid(TreePath p) {
        if (p != null) {
            MOIDTreeNode search = root;
            MOIDTreeNode node = (MOIDTreeNode) p.getPathComponent(0);
            if (node != search) {
                return false;
            }
            for (int i = 1; i < p.getPathCount(); i++) {
                node = (MOIDTreeNode) p.getPathComponent(i);
                if (!search.isNodeChild(node) || !search.isValid()) {
                    return false;
                }
                search = node;
            }
        }
        return true;
    }

    /**
     * Returns null for a null MOID; otherwise it collects the matches depth first, the root
     * included.
     */
    public ArrayList getAllNodesWith(MOID moid) {
        ArrayList list = null;
        if (moid != null) {
            list = new ArrayList();
            getAllNodesWith(moid, root, list);
        }
        return list;
    }

    private void getAllNodesWith(MOID moid, MOIDTreeNode node, ArrayList list) {
        if (node.getMOID() != null && node.getMOID().equals(moid)) {
            list.add(node);
        }
        if (node.getChildCount() > 0) {
            Enumeration enumeration = node.children();
            while (enumeration.hasMoreElements()) {
                MOIDTreeNode n = (MOIDTreeNode) enumeration.nextElement();
                getAllNodesWith(moid, n, list);
            }
        }
    }

    /**
     * At most one node is highlighted at a time. Moving the highlight clears the old node and
     * fires nodeChanged for both, and choosing the same node again does nothing.
     */
    public void setHilightNode(MOIDTreeNode moidNode) {
        if (hilightedNode != moidNode) {
            if (hilightedNode != null) {
                hilightedNode.setHilighted(false);
                nodeChanged(hilightedNode);
            }
            hilightedNode = moidNode;
            if (hilightedNode != null) {
                hilightedNode.setHilighted(true);
                nodeChanged(hilightedNode);
            }
        }
    }

    /**
     * Asks the parent of every node that shows this MOID to insert it again, so its position among
     * its siblings is worked out afresh.
     */
    public void checkForPossibleReSort(GUIMOID moid) {
        ArrayList l = findNodes(moid);
        Iterator i = l.iterator();
        while (i.hasNext()) {
            MOIDTreeNode node = (MOIDTreeNode) i.next();
            MOIDTreeNode parent = (MOIDTreeNode) node.getParent();
            parent.reInsert(node, this);
        }
    }

}
