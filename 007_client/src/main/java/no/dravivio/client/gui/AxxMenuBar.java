package no.dravivio.client.gui;

import java.awt.BorderLayout;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.border.EmptyBorder;

/**
 * A menu bar that sits in the toolbar container of a window like a toolbar. Its menus are found
 * by their names.
 */
public class AxxMenuBar extends Toolbar
{
    private JMenuBar menuBar = new JMenuBar();

    public AxxMenuBar(String id, String name)
    {
        super(id, name);
        setConstraints(new ToolbarConstraints(0, 0));
        menuBar.setBorder(new EmptyBorder(0, 0, 0, 0));
        menuBar.setOpaque(false);
        add(menuBar);
    }

    public JMenuBar getMenuBar()
    {
        return menuBar;
    }

    /**
     * The menu with the given name, or null.
     */
    public JMenu getMenu(String name)
    {
        for (int i = 0; i < menuBar.getMenuCount(); i++)
        {
            JMenu menu = menuBar.getMenu(i);
            if (menu != null && name.equals(menu.getName()))
            {
                return menu;
            }
        }
        return null;
    }

    public JMenu add(JMenu menu)
    {
        menuBar.add(menu);
        revalidate();
        return menu;
    }

    public JMenu add(JMenu menu, int index)
    {
        menuBar.add(menu, Math.min(index, menuBar.getMenuCount()));
        revalidate();
        return menu;
    }
}
