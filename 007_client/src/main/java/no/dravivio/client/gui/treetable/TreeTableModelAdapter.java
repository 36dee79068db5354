package no.dravivio.client.gui.treetable;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * Shows a tree as a table: the rows are the rows of the tree as it is expanded, the columns those
 * of the tree-table model (a {@link Columns}). The table follows expansion and changes of the
 * tree.
 */
public class TreeTableModelAdapter extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;

    /**
     * The columns of the nodes of a tree-table model.
     */
    public interface Columns
    {
        int getColumnCount();

        String getColumnName(int column);

        Class getColumnClass(int column);

        Object getValueAt(Object node, int column);

        boolean isCellEditable(Object node, int column);

        void setValueAt(Object value, Object node, int column);
    }

    private final Columns treeTableModel;
    private final JTree tree;

    /**
     * @param treeTableModel the columns of the nodes
     * @param tree the tree whose rows are shown
     */
    public TreeTableModelAdapter(Columns treeTableModel, JTree tree)
    {
        this.treeTableModel = treeTableModel;
        this.tree = tree;
        tree.addTreeExpansionListener(new TreeExpansionListener()
        {
            public void treeExpanded(TreeExpansionEvent event)
            {
                fireTableDataChanged();
            }

            public void treeCollapsed(TreeExpansionEvent event)
            {
                fireTableDataChanged();
            }
        });
        tree.getModel().addTreeModelListener(new TreeModelListener()
        {
            public void treeNodesChanged(TreeModelEvent e)
            {
                delayedFireTableDataChanged();
            }

            public void treeNodesInserted(TreeModelEvent e)
            {
                delayedFireTableDataChanged();
            }

            public void treeNodesRemoved(TreeModelEvent e)
            {
                delayedFireTableDataChanged();
            }

            public void treeStructureChanged(TreeModelEvent e)
            {
                delayedFireTableDataChanged();
            }
        });
    }

    /**
     * The model the columns come from.
     */
    public Object getTreeTableModel()
    {
        return treeTableModel;
    }

    public JTree getTree()
    {
        return tree;
    }

    public int getColumnCount()
    {
        return treeTableModel.getColumnCount();
    }

    public String getColumnName(int column)
    {
        return treeTableModel.getColumnName(column);
    }

    public Class getColumnClass(int column)
    {
        return treeTableModel.getColumnClass(column);
    }

    public int getRowCount()
    {
        return tree.getRowCount();
    }

    /**
     * The tree node of a row, or null.
     */
    public Object nodeForRow(int row)
    {
        TreePath path = tree.getPathForRow(row);
        return path != null ? path.getLastPathComponent() : null;
    }

    public Object getValueAt(int row, int column)
    {
        Object node = nodeForRow(row);
        return node != null ? treeTableModel.getValueAt(node, column) : null;
    }

    public boolean isCellEditable(int row, int column)
    {
        Object node = nodeForRow(row);
        return node != null && treeTableModel.isCellEditable(node, column);
    }

    public void setValueAt(Object value, int row, int column)
    {
        Object node = nodeForRow(row);
        if (node != null)
        {
            treeTableModel.setValueAt(value, node, column);
        }
    }

    private void delayedFireTableDataChanged()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                fireTableDataChanged();
            }
        });
    }
}
