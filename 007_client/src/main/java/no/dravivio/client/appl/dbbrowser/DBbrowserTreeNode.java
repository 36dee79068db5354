package no.dravivio.client.appl.dbbrowser;

import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import no.dravivio.common.ResourceDescriptor;

/**
 * A directory of a database storage in the DB browser tree. The user object is the directory's
 * {@link ResourceDescriptor}; a node without one (a plain label) groups the roots of several
 * storages. The node keeps the last listing of its directory (subdirectories and resources) as
 * node data, and whether its subdirectory nodes have been made.
 */
public class DBbrowserTreeNode extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 1L;

    private String directoryViewType;
    private String label;
    private Vector nodeData;
    private boolean childrenLoaded;

    /**
     * A grouping node with a label only.
     */
    public DBbrowserTreeNode(String label) {
        super(label);
        this.label = label;
    }

    /**
     * A directory node labelled with the directory's name.
     *
     * @param directory the directory
     * @param directoryViewType the storage the directory belongs to, e.g. "map"
     */
    public DBbrowserTreeNode(ResourceDescriptor directory, String directoryViewType) {
        this(directory, directoryViewType, null);
    }

    /**
     * A directory node.
     *
     * @param directory the directory
     * @param directoryViewType the storage the directory belongs to, e.g. "map"
     * @param label the label; null gives the directory's name, or the storage name for a root
     */
    public DBbrowserTreeNode(ResourceDescriptor directory, String directoryViewType, String label) {
        super(directory);
        this.directoryViewType = directoryViewType;
        this.label = label;
    }

    /**
     * The storage id of the directory (the DirectoryView type), or null for a grouping node.
     */
    public String getDirectoryViewType() {
        return directoryViewType;
    }

    /**
     * The directory, or null for a grouping node.
     */
    public ResourceDescriptor getResourceDescriptor() {
        Object o = getUserObject();
        return (o instanceof ResourceDescriptor) ? (ResourceDescriptor) o : null;
    }

    /**
     * Replaces the directory, e.g. after a rename; the label follows the new name.
     */
    public void setResourceDescriptor(ResourceDescriptor directory) {
        setUserObject(directory);
        if (getParent() != null) {
            label = null;
        }
    }

    /**
     * The shown name: the given label, else the directory's name, else the storage id.
     */
    public String getLabel() {
        if (label != null) {
            return label;
        }
        ResourceDescriptor rd = getResourceDescriptor();
        if (rd != null) {
            String name = rd.getName();
            if (name != null && name.length() > 0) {
                return name;
            }
        }
        if (directoryViewType != null) {
            return directoryViewType;
        }
        return String.valueOf(getUserObject());
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * The last listing of the directory (ResourceDescriptors), or null when not read yet.
     */
    public Vector getNodeData() {
        return nodeData;
    }

    public void setNodeData(Vector nodeData) {
        this.nodeData = nodeData;
    }

    /**
     * Whether the subdirectory nodes have been made.
     */
    public boolean isChildrenLoaded() {
        return childrenLoaded;
    }

    public void setChildrenLoaded(boolean loaded) {
        this.childrenLoaded = loaded;
    }

    /**
     * Forgets the listing and the subdirectory nodes, so they are read again when needed.
     */
    public void reset() {
        removeAllChildren();
        nodeData = null;
        childrenLoaded = false;
    }

    /**
     * A directory is a leaf only once it is known to have no subdirectories.
     */
    public boolean isLeaf() {
        if (getResourceDescriptor() == null) {
            return getChildCount() == 0;
        }
        return childrenLoaded && getChildCount() == 0;
    }

    /**
     * The label, which is also the name used in tree paths and the location history.
     */
    public String toString() {
        return getLabel();
    }
}
