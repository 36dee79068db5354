package no.dravivio.client.gui.renderers;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * Tree renderer that renders each node with the renderer added for its class (or a superclass);
 * other nodes are rendered plainly.
 */
public class CustomRenderer extends DefaultTreeCellRenderer
{
    private final Map renderers = new HashMap();

    public void addRenderer(Class nodeClass, TreeCellRenderer renderer)
    {
        renderers.put(nodeClass, renderer);
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        for (Class c = value != null ? value.getClass() : null; c != null; c = c.getSuperclass())
        {
            TreeCellRenderer r = (TreeCellRenderer) renderers.get(c);
            if (r != null)
            {
                return r.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            }
        }
        return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    }
}
