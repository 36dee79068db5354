package no.dravivio.client.appl.nl;

import javax.swing.tree.DefaultMutableTreeNode;

import no.dravivio.mgt.MOID;

/**
 * Domain or NE node.
 */
class DomainNeNode extends DefaultMutableTreeNode {
    private static final long serialVersionUID = 4227659891844788987L;

    /**
     * The level is fixed at construction and returned instead of the tree depth; the renderer
     * indents 10 px per level.
     */
    private int level;

    private MOID moid;

    /**
     * The renderer casts moid to GUIMOID, so NE and domain nodes need one.
     */
    public DomainNeNode(MOID moid, int level) {
        this.moid = moid;
        this.level = level;
    }

    /**
     * @return Returns the moid.
     */
    public MOID getMoid() {
        return moid;
    }

    /**
     * @return Returns the level.
     */
    @Override
    public int getLevel() {
        return level;
    }
}
