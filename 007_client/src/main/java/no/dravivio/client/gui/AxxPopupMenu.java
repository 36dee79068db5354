package no.dravivio.client.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A popup menu; items added for actions may be shown without their icons. Menus that hold
 * choosers of their own (such as colors) tell their action listeners when a choice is made.
 */
public class AxxPopupMenu extends JPopupMenu
{
    private boolean noIcons = false;

    public AxxPopupMenu()
    {
    }

    /**
     * @param noIcons whether items added for actions leave out the icons
     */
    public AxxPopupMenu(boolean noIcons)
    {
        this.noIcons = noIcons;
    }

    public JMenuItem add(Action action)
    {
        JMenuItem item = super.add(action);
        if (noIcons)
        {
            item.setIcon(null);
        }
        return item;
    }

    public void addActionListener(ActionListener l)
    {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l)
    {
        listenerList.remove(ActionListener.class, l);
    }

    /**
     * Tells the action listeners that the item (the source of the event) was chosen.
     */
    protected void fireSelected(Object item)
    {
        ActionListener[] listeners = listenerList.getListeners(ActionListener.class);
        if (listeners.length == 0)
        {
            return;
        }
        ActionEvent e = new ActionEvent(item != null ? item : this, ActionEvent.ACTION_PERFORMED, "selected");
        for (int i = 0; i < listeners.length; i++)
        {
            listeners[i].actionPerformed(e);
        }
    }
}
