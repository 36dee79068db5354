package no.dravivio.client.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

/**
 * A bar of folders of which one is open: each folder has a header button, the open folder shows
 * its items below its header.
 */
public class ContentBar extends JPanel
{
    private final ArrayList folders = new ArrayList();
    private int current = 0;
    private Component selectedItem;

    public ContentBar()
    {
        setLayout(new javax.swing.BoxLayout(this, javax.swing.BoxLayout.Y_AXIS));
        Color bg = UIManager.getColor("Table.background");
        setBackground(bg != null ? bg : Color.white);
    }

    public void addFolder(ContentFolder folder)
    {
        folders.add(folder);
        layoutAll();
    }

    public void removeFolder(ContentFolder folder)
    {
        int index = folders.indexOf(folder);
        folders.remove(folder);
        if (current >= folders.size() || index < current)
        {
            current = Math.max(0, current - 1);
        }
        layoutAll();
    }

    public void removeAll()
    {
        folders.clear();
        current = 0;
        super.removeAll();
    }

    /**
     * Opens the folder with the given index.
     */
    public void setCurrentFolder(int index)
    {
        if (index >= 0 && index < folders.size())
        {
            current = index;
            layoutAll();
        }
    }

    /**
     * Marks the item with the given index of the open folder as the selected one.
     */
    public void setSelectedItem(int index)
    {
        if (selectedItem instanceof JComponent)
        {
            ((JComponent) selectedItem).setBorder(null);
        }
        selectedItem = null;
        if (current < folders.size())
        {
            ContentFolder folder = (ContentFolder) folders.get(current);
            if (index >= 0 && index < folder.getComponentCount())
            {
                selectedItem = folder.getComponent(index);
                if (selectedItem instanceof JComponent)
                {
                    ((JComponent) selectedItem).setBorder(BorderFactory.createLineBorder(Color.gray));
                }
            }
        }
        repaint();
    }

    /**
     * Lays out the folder headers with the open folder's items under its header.
     */
    public void layoutAll()
    {
        super.removeAll();
        for (int i = 0; i < folders.size(); i++)
        {
            final int index = i;
            ContentFolder folder = (ContentFolder) folders.get(i);
            JButton header = new JButton(folder.getTitle());
            header.setAlignmentX(LEFT_ALIGNMENT);
            header.setMaximumSize(new java.awt.Dimension(Short.MAX_VALUE, header.getPreferredSize().height));
            header.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    setCurrentFolder(index);
                }
            });
            add(header);
            if (i == current)
            {
                JPanel holder = new JPanel(new BorderLayout());
                holder.setOpaque(false);
                holder.add(folder, BorderLayout.NORTH);
                JScrollPane scroll = new JScrollPane(holder);
                scroll.setBorder(null);
                scroll.getViewport().setBackground(getBackground());
                scroll.setAlignmentX(LEFT_ALIGNMENT);
                add(scroll);
            }
        }
        revalidate();
        repaint();
    }
}
