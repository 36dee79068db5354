package no.dravivio.client.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the components of a {@link Toolbar} from left to right at their preferred widths and
 * the full inner height. The first component of a toolbar is its overflow arrow, which the
 * toolbar places itself; while it is shown the others keep clear of it (the preferred width has
 * room for it). Optionally all buttons
 * get the same width, or one fill component (or the last one) takes the spare width.
 */
public class ToolbarLayout implements LayoutManager
{
    private boolean fillWidth = false;
    private boolean sameWidth = false;
    private boolean arrowVisible = false;
    private Component fillComponent;

    public void setFillWidth(boolean fill)
    {
        fillWidth = fill;
    }

    /**
     * The component that takes the spare width when fill width is on; by default the last one.
     */
    public void setFillComponent(Component comp)
    {
        fillComponent = comp;
    }

    public void setSameWidth(boolean same)
    {
        sameWidth = same;
    }

    public boolean isSameWidth()
    {
        return sameWidth;
    }

    public void setArrowVisible(boolean visible)
    {
        arrowVisible = visible;
    }

    public void addLayoutComponent(String name, Component comp)
    {
    }

    public void removeLayoutComponent(Component comp)
    {
    }

    /** Index of the first laid-out component: a toolbar's arrow is skipped. */
    private int first(Container parent)
    {
        return parent instanceof Toolbar ? 1 : 0;
    }

    private int widest(Container parent)
    {
        int w = 0;
        for (int i = first(parent); i < parent.getComponentCount(); i++)
        {
            Component c = parent.getComponent(i);
            if (c.isVisible() && c instanceof javax.swing.AbstractButton)
            {
                w = Math.max(w, c.getPreferredSize().width);
            }
        }
        return w;
    }

    private int width(Component c, int same)
    {
        int w = c.getPreferredSize().width;
        return (same > 0 && c instanceof javax.swing.AbstractButton) ? same : w;
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        Insets in = parent.getInsets();
        int same = sameWidth ? widest(parent) : 0;
        int w = 0;
        int h = 0;
        for (int i = first(parent); i < parent.getComponentCount(); i++)
        {
            Component c = parent.getComponent(i);
            if (c.isVisible())
            {
                w += width(c, same);
                h = Math.max(h, c.getPreferredSize().height);
            }
        }
        // Room for the toolbar's arrow, shown when the components do not fit (Toolbar.setSize).
        if (parent instanceof Toolbar)
        {
            w += Toolbar.ARROW_WIDTH;
        }
        return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        Insets in = parent.getInsets();
        return new Dimension(in.left + in.right + Toolbar.ARROW_WIDTH, preferredLayoutSize(parent).height);
    }

    public void layoutContainer(Container parent)
    {
        Insets in = parent.getInsets();
        int height = parent.getHeight() - in.top - in.bottom;
        int right = parent.getWidth() - in.right - (arrowVisible ? Toolbar.ARROW_WIDTH : 0);
        int same = sameWidth ? widest(parent) : 0;

        int spare = 0;
        Component filler = null;
        if (fillWidth)
        {
            int total = preferredLayoutSize(parent).width - in.left - in.right
                - (parent instanceof Toolbar ? Toolbar.ARROW_WIDTH : 0);
            spare = Math.max(0, right - in.left - total);
            filler = fillComponent;
            if (filler == null && parent.getComponentCount() > first(parent))
            {
                filler = parent.getComponent(parent.getComponentCount() - 1);
            }
        }

        int x = in.left;
        for (int i = first(parent); i < parent.getComponentCount(); i++)
        {
            Component c = parent.getComponent(i);
            if (!c.isVisible())
            {
                continue;
            }
            int w = width(c, same) + (c == filler ? spare : 0);
            if (x + w > right)
            {
                // Does not fit: left out of sight, reachable through the arrow's popup.
                c.setBounds(x, in.top, 0, 0);
            }
            else
            {
                c.setBounds(x, in.top, w, height);
            }
            x += w;
        }
    }
}
