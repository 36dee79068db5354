package no.dravivio.client.gui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JTabbedPane;

/**
 * A dialog of property pages, one tab per page, with OK, Apply and Cancel. Changes reported by
 * the pages enable Apply while modifications are allowed.
 */
public class PropertySheet extends DialogWindow
{
    private final JTabbedPane pane = new JTabbedPane();
    private boolean modificationsAllowed = true;

    public PropertySheet(String title, DesktopWindow parent, boolean modal)
    {
        super(title, parent, modal);
        setButtons(OK_APPLY_CANCEL);
        setLayout(new BorderLayout());
        add(pane, BorderLayout.CENTER);
    }

    public JTabbedPane getPane()
    {
        return pane;
    }

    /**
     * Adds a page under the title (a translation key or text).
     */
    public void add(String title, Component page)
    {
        pane.addTab(AxxLabel.translate(title), page);
    }

    public void remove(Component comp)
    {
        if (pane != null && pane.indexOfComponent(comp) != -1)
        {
            pane.remove(comp);
        }
        else
        {
            super.remove(comp);
        }
    }

    /**
     * Removes the pages from index "from" to "to" (inclusive; -1 for the last page).
     */
    public void removeRange(int from, int to)
    {
        int last = to < 0 ? pane.getTabCount() - 1 : Math.min(to, pane.getTabCount() - 1);
        for (int i = last; i >= from; i--)
        {
            pane.removeTabAt(i);
        }
    }

    public int getTabIndex(PropertyPage page)
    {
        return page != null ? pane.indexOfComponent(page) : -1;
    }

    public void selectTab(PropertyPage page)
    {
        int index = getTabIndex(page);
        if (index != -1)
        {
            pane.setSelectedIndex(index);
        }
    }

    /**
     * Whether changes reported by the pages count, e.g. not while the pages are being filled.
     */
    public void setModificationsAllowed(boolean allowed)
    {
        modificationsAllowed = allowed;
    }

    void pageModified(boolean modified)
    {
        if (modificationsAllowed)
        {
            setModified(modified);
        }
    }
}
