package no.dravivio.client.gui;

import java.awt.Component;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 * Merges the menus of an application into the main menu bar of the desktop. A menu goes into
 * the desktop menu of the same name: its items are inserted before the merge point of the
 * application (a component named "merge.&lt;appId&gt;"), else before the general merge point
 * ("merge"), else at the end. A menu the desktop does not have is added before the Help menu.
 */
public class MenuMerger
{
    public static final String MERGE_POINT = "merge";

    private static MenuMerger instance = new MenuMerger();

    public static MenuMerger getInstance()
    {
        return instance;
    }

    public void mergeMenu(AxxMenuBar bar, String appId)
    {
        AxxMenuBar target = getTarget();
        if (target == null)
        {
            return;
        }
        merge(bar, appId, target);
    }

    /**
     * Moves the menus of the bar into the target bar.
     */
    void merge(AxxMenuBar bar, String appId, AxxMenuBar target)
    {
        JMenuBar from = bar.getMenuBar();
        while (from.getMenuCount() > 0)
        {
            JMenu menu = from.getMenu(0);
            from.remove(0);
            JMenu to = menu.getName() != null ? target.getMenu(menu.getName()) : null;
            if (to == null)
            {
                JMenu help = target.getMenu("Help");
                int index = help != null ? indexOf(target.getMenuBar(), help) : target.getMenuBar().getMenuCount();
                target.add(menu, index);
                continue;
            }
            int pos = mergePosition(to, appId);
            Component[] items = menu.getMenuComponents();
            for (int i = 0; i < items.length; i++)
            {
                menu.remove(items[i]);
                to.getPopupMenu().insert(items[i], pos++);
            }
        }
        target.revalidate();
    }

    private AxxMenuBar getTarget()
    {
        Desktop d = Desktop.getInstance();
        if (d == null || d.getToolbarContainer() == null)
        {
            return null;
        }
        return (AxxMenuBar) d.getToolbarContainer().getToolbar("Menu");
    }

    private int indexOf(JMenuBar bar, JMenu menu)
    {
        for (int i = 0; i < bar.getMenuCount(); i++)
        {
            if (bar.getMenu(i) == menu)
            {
                return i;
            }
        }
        return bar.getMenuCount();
    }

    private int mergePosition(JMenu menu, String appId)
    {
        Component[] comps = menu.getMenuComponents();
        int general = -1;
        for (int i = 0; i < comps.length; i++)
        {
            String name = comps[i].getName();
            if ((MERGE_POINT + "." + appId).equals(name))
            {
                return i;
            }
            if (MERGE_POINT.equals(name) && general == -1)
            {
                general = i;
            }
        }
        return general != -1 ? general : comps.length;
    }

    /**
     * Takes the merge points out of the menus of the desktop once merging is done.
     */
    public void removeMergePoints()
    {
        AxxMenuBar target = getTarget();
        if (target == null)
        {
            return;
        }
        JMenuBar bar = target.getMenuBar();
        for (int m = 0; m < bar.getMenuCount(); m++)
        {
            removeMergePoints(bar.getMenu(m));
        }
    }

    private void removeMergePoints(JMenu menu)
    {
        Component[] comps = menu.getMenuComponents();
        for (int i = 0; i < comps.length; i++)
        {
            String name = comps[i].getName();
            if (name != null && (name.equals(MERGE_POINT) || name.startsWith(MERGE_POINT + ".")))
            {
                menu.remove(comps[i]);
            }
            else if (comps[i] instanceof JMenu)
            {
                removeMergePoints((JMenu) comps[i]);
            }
        }
    }

    public void removeDoubleSeparators(AxxMenuBar menuBar)
    {
        JMenuBar bar = menuBar.getMenuBar();
        for (int m = 0; m < bar.getMenuCount(); m++)
        {
            removeDoubleSeparators(bar.getMenu(m));
        }
    }

    /**
     * Removes separators at the start and end of the menu and separators following another one,
     * in the menu and its submenus.
     */
    public void removeDoubleSeparators(JMenu menu)
    {
        JPopupMenu popup = menu.getPopupMenu();
        Component[] comps = popup.getComponents();
        boolean lastWasSeparator = true;
        Component lastSeparator = null;
        for (int i = 0; i < comps.length; i++)
        {
            if (comps[i] instanceof JSeparator)
            {
                if (lastWasSeparator)
                {
                    popup.remove(comps[i]);
                }
                else
                {
                    lastWasSeparator = true;
                    lastSeparator = comps[i];
                }
            }
            else
            {
                if (comps[i] instanceof JMenu)
                {
                    removeDoubleSeparators((JMenu) comps[i]);
                }
                lastWasSeparator = false;
            }
        }
        if (lastWasSeparator && lastSeparator != null)
        {
            popup.remove(lastSeparator);
        }
    }
}
