/*
 * Checkable tree node built from the GUI form of a MOID that also keeps the level number its
 * creator passes in.
 */
package no.dravivio.client.appl.topologyeditor.wizard.pages;

import no.dravivio.client.gui.tree.CheckedMOIDTreeNode;
import no.dravivio.client.util.GUIMOID;
import no.dravivio.mgt.MOID;

@SuppressWarnings("unchecked")
class DomainNeNode extends CheckedMOIDTreeNode {
	private static final long serialVersionUID = 4227659891844788987L;
	/**
	 * Only stored and returned here, never interpreted.
	 */
	private int  level;
    public DomainNeNode(MOID moid, int level) {
        super(false, GUIMOID.getInstance(moid), true);
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
