package no.dravivio.client.gui.renderers;

import javax.swing.tree.TreeCellEditor;

/**
 * An editor of tree cells (such as a check box per node) that the tree hands its mouse clicks to.
 */
public interface IAxxTreeCellEditor extends TreeCellEditor
{
}
