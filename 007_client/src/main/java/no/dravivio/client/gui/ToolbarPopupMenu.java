package no.dravivio.client.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

/**
 * Popup of the overflow arrow of a toolbar: one item per button that does not fit on the
 * toolbar (a check box item, showing its state, for a toggle button), plus the toolbar's own
 * popup items.
 */
public class ToolbarPopupMenu extends JPopupMenu
{
    private final Toolbar toolbar;

    public ToolbarPopupMenu(Toolbar toolbar)
    {
        this.toolbar = toolbar;
    }

    public void show(Component invoker, int x, int y)
    {
        removeAll();
        Component[] comps = toolbar.getComponents();
        for (int i = 1; i < comps.length; i++)
        {
            if (comps[i] instanceof AbstractButton && comps[i].isVisible() && comps[i].getWidth() == 0)
            {
                final AbstractButton b = (AbstractButton) comps[i];
                JMenuItem item;
                if (b.getAction() != null)
                {
                    item = b instanceof JToggleButton ? new JCheckBoxMenuItem(b.getAction()) : new JMenuItem(b.getAction());
                    if (b instanceof JToggleButton)
                    {
                        item.setSelected(b.isSelected());
                    }
                }
                else
                {
                    item = b instanceof JToggleButton ? new JCheckBoxMenuItem(b.getText(), b.getIcon(), b.isSelected())
                        : new JMenuItem(b.getText(), b.getIcon());
                    // a button without an Action: the item clicks it, so its own listeners act
                    item.addActionListener(new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            b.doClick(0);
                        }
                    });
                }
                add(item);
            }
        }
        Object[] items = toolbar.getPopupItems();
        if (items != null)
        {
            if (getComponentCount() > 0)
            {
                addSeparator();
            }
            for (int i = 0; i < items.length; i++)
            {
                add((Component) items[i]);
            }
        }
        if (getComponentCount() > 0)
        {
            super.show(invoker, x, y);
        }
    }
}
