package no.dravivio.client.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import no.dravivio.client.util.GUIMOID;
import no.dravivio.mgt.MOID;

/**
 * Two lists side by side, the items to choose from and the items chosen, with buttons (and
 * double clicks) moving the selected items from one to the other. The lists are flat trees: each
 * item is the user object of a DefaultMutableTreeNode (a MOID is shown as its GUIMOID), so a
 * tree cell renderer draws them.
 */
public class AddRemovePanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    private final DefaultMutableTreeNode fromRoot = new DefaultMutableTreeNode("from");
    private final DefaultMutableTreeNode toRoot = new DefaultMutableTreeNode("to");
    private final DefaultTreeModel fromModel = new DefaultTreeModel(fromRoot);
    private final DefaultTreeModel toModel = new DefaultTreeModel(toRoot);
    private final JTree from = new JTree(fromModel);
    private final JTree to = new JTree(toModel);

    public AddRemovePanel()
    {
        super(new BorderLayout(6, 0));
        setup(from);
        setup(to);
        JButton add = new JButton(">>");
        JButton remove = new JButton("<<");
        add.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                move(from, fromModel, toModel);
            }
        });
        remove.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                move(to, toModel, fromModel);
            }
        });
        from.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2)
                {
                    move(from, fromModel, toModel);
                }
            }
        });
        to.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2)
                {
                    move(to, toModel, fromModel);
                }
            }
        });
        JPanel buttons = new JPanel();
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
        buttons.add(add);
        buttons.add(remove);
        JPanel lists = new JPanel(new GridLayout(1, 2, 6, 0));
        lists.add(new JScrollPane(from));
        lists.add(new JScrollPane(to));
        add(lists, BorderLayout.CENTER);
        add(buttons, BorderLayout.EAST);
    }

    private static void setup(JTree tree)
    {
        tree.setRootVisible(false);
        tree.setShowsRootHandles(false);
    }

    private void move(JTree tree, DefaultTreeModel source, DefaultTreeModel target)
    {
        TreePath[] paths = tree.getSelectionPaths();
        if (paths == null)
        {
            return;
        }
        DefaultMutableTreeNode targetRoot = (DefaultMutableTreeNode) target.getRoot();
        for (int i = 0; i < paths.length; i++)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[i].getLastPathComponent();
            if (node.getParent() == null)
            {
                continue;
            }
            source.removeNodeFromParent(node);
            target.insertNodeInto(node, targetRoot, targetRoot.getChildCount());
        }
    }

    /**
     * The renderer of the items of both lists.
     */
    public void setRenderer(TreeCellRenderer renderer)
    {
        from.setCellRenderer(renderer);
        to.setCellRenderer(renderer);
    }

    private static DefaultMutableTreeNode node(Object item)
    {
        if (item instanceof MOID && !(item instanceof GUIMOID))
        {
            item = GUIMOID.getInstance((MOID) item);
        }
        return new DefaultMutableTreeNode(item, false);
    }

    /**
     * Adds an item to choose from.
     */
    public void addFromNode(Object item)
    {
        fromModel.insertNodeInto(node(item), fromRoot, fromRoot.getChildCount());
        from.expandRow(0);
    }

    /**
     * Adds a chosen item.
     */
    public void addToNode(Object item)
    {
        toModel.insertNodeInto(node(item), toRoot, toRoot.getChildCount());
    }

    /**
     * The items to choose from (user objects).
     */
    public List getFromItems()
    {
        return items(fromRoot);
    }

    /**
     * The chosen items (user objects).
     */
    public List getToItems()
    {
        return items(toRoot);
    }

    private static List items(DefaultMutableTreeNode root)
    {
        ArrayList result = new ArrayList();
        for (int i = 0; i < root.getChildCount(); i++)
        {
            result.add(((DefaultMutableTreeNode) root.getChildAt(i)).getUserObject());
        }
        return result;
    }

    public void removeAllItems()
    {
        fromRoot.removeAllChildren();
        toRoot.removeAllChildren();
        fromModel.reload();
        toModel.reload();
    }
}
