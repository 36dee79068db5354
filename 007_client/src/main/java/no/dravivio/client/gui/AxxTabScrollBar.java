package no.dravivio.client.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.plaf.ScrollBarUI;

/**
 * The horizontal scroll bar of a scroll pane with a row of page tabs on its left, as in a
 * spreadsheet: buttons before the tabs scroll them to the first, previous, next or last tab,
 * the tabs name the pages of the view (a tab change is told to the action listeners), and the
 * part right of a movable divider scrolls the view.
 */
public class AxxTabScrollBar extends JScrollBar
{
    private static final int DIVIDER_WIDTH = 5;

    private final TabPages tabs = new TabPages();
    private final JPanel navigation = new JPanel(new GridLayout(1, 0));
    private final JScrollBar bar = new JScrollBar(HORIZONTAL);
    private final JComponent divider = new JComponent()
    {
    };
    private int dividerLocation = 200;
    private JPopupMenu popup;

    public AxxTabScrollBar()
    {
        super(HORIZONTAL);
        bar.setModel(getModel());
        bar.setUnitIncrement(16);
        divider.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
        MouseAdapter drag = new MouseAdapter()
        {
            public void mouseDragged(MouseEvent e)
            {
                setDividerLocation(divider.getX() - tabs.getX() + e.getX());
            }
        };
        divider.addMouseListener(drag);
        divider.addMouseMotionListener(drag);
        tabs.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                showPopup(e);
            }

            public void mouseReleased(MouseEvent e)
            {
                showPopup(e);
            }
        });
        addNavigation("|<", -2);
        addNavigation("<", -1);
        addNavigation(">", 1);
        addNavigation(">|", 2);
        setLayout(new BarLayout());
        add(navigation);
        add(tabs);
        add(divider);
        add(bar);
    }

    public AxxTabScrollBar(String[] pages)
    {
        this();
        setPages(pages);
    }

    /**
     * No look of its own: the tabs and the inner scroll bar paint themselves.
     */
    public void updateUI()
    {
        setUI(new ScrollBarUI()
        {
        });
    }

    public void setModel(BoundedRangeModel model)
    {
        super.setModel(model);
        if (bar != null)
        {
            bar.setModel(model);
        }
    }

    public Dimension getPreferredSize()
    {
        return new Dimension(navigation.getPreferredSize().width + dividerLocation + DIVIDER_WIDTH + 50,
                bar.getPreferredSize().height);
    }

    /**
     * A button scrolling the tabs by step: one tab back (-1) or on (1), to the first (-2) or
     * until the last tab shows (2).
     */
    private void addNavigation(String text, final int step)
    {
        JButton button = new JButton(text);
        button.setMargin(new Insets(0, 1, 0, 1));
        button.setFocusable(false);
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int count = tabs.getPageCount();
                if (count > 0)
                {
                    tabs.setFirstPage(step == 2 ? TabPages.LAST : step == -2 ? 0
                            : Math.max(0, Math.min(count - 1, tabs.getFirstPage() + step)));
                }
            }
        });
        navigation.add(button);
    }

    private void showPopup(MouseEvent e)
    {
        if (popup != null && e.isPopupTrigger())
        {
            popup.show(tabs, e.getX(), e.getY());
        }
    }

    public void setPopupMenu(JPopupMenu popup)
    {
        this.popup = popup;
    }

    public int getDividerLocation()
    {
        return dividerLocation;
    }

    public void setDividerLocation(int location)
    {
        dividerLocation = Math.max(0, location);
        revalidate();
        repaint();
    }

    //------------------------------------------------------------------ pages

    public void setPages(String[] names)
    {
        tabs.setPages(names);
    }

    public void addPage(String name)
    {
        tabs.addPage(new AxxSimpleTabPage(name));
    }

    public void addPage(AxxSimpleTabPage page)
    {
        tabs.addPage(page);
    }

    public void remove(AxxSimpleTabPage page)
    {
        tabs.remove(page);
    }

    public void removeAllPages()
    {
        tabs.removeAllPages();
    }

    public AxxSimpleTabPage getTab(String name)
    {
        return tabs.getTab(name);
    }

    public boolean isTabExisting(String name)
    {
        return tabs.getTab(name) != null;
    }

    public AxxSimpleTabPage getSelectedTab()
    {
        return tabs.getCurrent();
    }

    public int getPageCount()
    {
        return tabs.getPageCount();
    }

    public String[] getPageNames()
    {
        String[] names = new String[tabs.pages.size()];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = ((AxxSimpleTabPage) tabs.pages.get(i)).getName();
        }
        return names;
    }

    public int getSelectedIndex()
    {
        return tabs.getSelectedIndex();
    }

    public void setSelectedIndex(int index)
    {
        tabs.setSelectedIndex(index);
    }

    public String getSelectedName()
    {
        return tabs.getSelectedName();
    }

    public void setSelectedName(String name)
    {
        tabs.setSelectedName(name);
    }

    /**
     * Makes a tab other than the selected one blink for a while.
     */
    public void blinkPage(String name)
    {
        AxxSimpleTabPage page = tabs.getTab(name);
        if (page != null && page != tabs.getCurrent())
        {
            page.setBlinkCount(1);
            tabs.startBlinking();
        }
    }

    public void recalculateTabs()
    {
        tabs.recalculateTabs();
    }

    /**
     * Told when another tab is selected.
     */
    public void addActionListener(ActionListener l)
    {
        tabs.addActionListener(l);
    }

    public void removeActionListener(ActionListener l)
    {
        tabs.removeActionListener(l);
    }

    /**
     * The navigation buttons, the tabs up to the divider (its location is the width of the tabs),
     * the scroll bar after it.
     */
    private class BarLayout implements LayoutManager
    {
        public void addLayoutComponent(String name, Component comp)
        {
        }

        public void removeLayoutComponent(Component comp)
        {
        }

        public Dimension preferredLayoutSize(Container parent)
        {
            return getPreferredSize();
        }

        public Dimension minimumLayoutSize(Container parent)
        {
            return new Dimension(DIVIDER_WIDTH, bar.getMinimumSize().height);
        }

        public void layoutContainer(Container parent)
        {
            Insets in = parent.getInsets();
            int w = parent.getWidth() - in.left - in.right;
            int h = parent.getHeight() - in.top - in.bottom;
            int n = Math.min(w, navigation.getPreferredSize().width);
            int d = Math.min(dividerLocation, Math.max(0, w - n - DIVIDER_WIDTH));
            navigation.setBounds(in.left, in.top, n, h);
            tabs.setBounds(in.left + n, in.top, d, h);
            divider.setBounds(in.left + n + d, in.top, DIVIDER_WIDTH, h);
            bar.setBounds(in.left + n + d + DIVIDER_WIDTH, in.top, Math.max(0, w - n - d - DIVIDER_WIDTH), h);
        }
    }
}
