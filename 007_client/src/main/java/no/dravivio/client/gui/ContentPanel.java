package no.dravivio.client.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A content bar on the left and the shown content object on the right, with its title above
 * it. Showing another object tells the action listeners. Objects may be hidden, e.g. when the
 * equipment lacks their features.
 */
public class ContentPanel extends JPanel
{
    private final ContentBar contentBar = new ContentBar();
    private final SplitPane split;
    private final CardLayout cards = new CardLayout();
    private final JPanel content = new JPanel(cards);
    private final JLabel title = new JLabel();
    private final ArrayList objects = new ArrayList();
    private final ArrayList hidden = new ArrayList();
    private IContentObject current;

    public ContentPanel()
    {
        super(new BorderLayout());
        JPanel right = new JPanel(new BorderLayout());
        title.setFont(title.getFont().deriveFont(java.awt.Font.BOLD));
        title.setBorder(new EmptyBorder(3, 4, 3, 4));
        right.add(title, BorderLayout.NORTH);
        right.add(content, BorderLayout.CENTER);
        split = new SplitPane(SplitPane.HORIZONTAL_SPLIT, contentBar, right);
        split.setDividerLocation(180);
        add(split, BorderLayout.CENTER);
    }

    public ContentBar getContentBar()
    {
        return contentBar;
    }

    public void addFolder(ContentFolder folder)
    {
        contentBar.addFolder(folder);
    }

    public void removeFolder(ContentFolder folder)
    {
        contentBar.removeFolder(folder);
    }

    /**
     * Replaces the content bar on the left, e.g. by a split holding it.
     */
    public void setLeftComponent(Component comp)
    {
        split.setLeftComponent(comp);
    }

    public void setDividerLocation(int location)
    {
        split.setDividerLocation(location);
    }

    public int getDividerLocation()
    {
        return split.getDividerLocation();
    }

    public void setTitleVisible(boolean visible)
    {
        title.setVisible(visible);
    }

    /**
     * Adds an object to those that can be shown.
     */
    public void addObject(IContentObject object)
    {
        if (!objects.contains(object))
        {
            objects.add(object);
            content.add(object.getComponent(), String.valueOf(objects.indexOf(object)));
        }
    }

    public void setObjectVisible(IContentObject object, boolean visible)
    {
        if (visible)
        {
            hidden.remove(object);
        }
        else if (!hidden.contains(object))
        {
            hidden.add(object);
        }
    }

    public boolean isObjectVisible(IContentObject object)
    {
        return object != null && objects.contains(object) && !hidden.contains(object);
    }

    /**
     * The first object that is not hidden, or null.
     */
    public IContentObject getFirst()
    {
        for (int i = 0; i < objects.size(); i++)
        {
            if (!hidden.contains(objects.get(i)))
            {
                return (IContentObject) objects.get(i);
            }
        }
        return null;
    }

    /**
     * The object shown.
     */
    public IContentObject getPanel()
    {
        return current;
    }

    /**
     * Shows the object (adding it when new) and tells the action listeners.
     */
    public void showComponent(IContentObject object)
    {
        if (object == null)
        {
            return;
        }
        addObject(object);
        current = object;
        cards.show(content, String.valueOf(objects.indexOf(object)));
        String name = object.getComponent().getName();
        title.setText(name != null ? AxxLabel.translate(name) : "");
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "show");
        ActionListener[] list = listenerList.getListeners(ActionListener.class);
        for (int i = 0; i < list.length; i++)
        {
            list[i].actionPerformed(e);
        }
    }

    public void addActionListener(ActionListener l)
    {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l)
    {
        listenerList.remove(ActionListener.class, l);
    }
}
