package no.dravivio.client.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import no.dravivio.client.gui.action.AxxAction;
import no.dravivio.common.lang.TranslationManager;

/**
 * Holds the toolbars of a window in rows. Each toolbar has {@link ToolbarConstraints}: its row
 * and its x position in the row. A toolbar can be dragged by its handle to another place or row;
 * a double click on the handle moves it next to the toolbar before it. A right click offers a
 * menu to show and hide the toolbars.
 */
public class ToolbarContainer extends JPanel
{
    private Map constraints = new HashMap();
    private boolean popupEnabled = true;
    private boolean locked = false;
    private Point dragOffset;

    private MouseListener popupListener = new MouseAdapter()
    {
        public void mousePressed(MouseEvent e)
        {
            Component source = (Component) e.getSource();
            if (source instanceof Toolbar)
            {
                dragOffset = e.getPoint();
            }
            showPopup(e);
        }

        public void mouseReleased(MouseEvent e)
        {
            showPopup(e);
        }

        private void showPopup(MouseEvent e)
        {
            if (popupEnabled && e.isPopupTrigger())
            {
                Point p = SwingUtilities.convertPoint((Component) e.getSource(), e.getPoint(), ToolbarContainer.this);
                getToolbarMenu().getPopupMenu().show(ToolbarContainer.this, p.x, p.y);
            }
        }
    };

    private MouseMotionListener dragListener = new MouseMotionAdapter()
    {
        public void mouseDragged(MouseEvent e)
        {
            if (!(e.getSource() instanceof Toolbar))
            {
                return;
            }
            Toolbar tb = (Toolbar) e.getSource();
            if (!tb.isDragInProgress() || tb.isLocked() || dragOffset == null)
            {
                return;
            }
            Point p = SwingUtilities.convertPoint(tb, e.getPoint(), ToolbarContainer.this);
            ToolbarConstraints c = getToolbarConstraints(tb);
            c.x = Math.max(0, p.x - dragOffset.x);
            c.row = rowAt(p.y);
            revalidate();
            repaint();
        }
    };

    public ToolbarContainer()
    {
        setLayout(new RowLayout());
        addMouseListener(popupListener);
    }

    /**
     * A toolbar is added with the constraints it carries, in the given row, or in a new row; the
     * index of {@link #add(Component, int)} is taken as the row.
     */
    protected void addImpl(Component comp, Object cons, int index)
    {
        if (comp instanceof Toolbar)
        {
            Toolbar tb = (Toolbar) comp;
            ToolbarConstraints c;
            if (cons instanceof ToolbarConstraints)
            {
                c = (ToolbarConstraints) cons;
            }
            else if (index >= 0)
            {
                c = new ToolbarConstraints(index, 0);
            }
            else
            {
                ToolbarConstraints own = tb.getConstraints();
                c = own != null ? own : new ToolbarConstraints(-1, 0);
            }
            if (c.row < 0)
            {
                c.row = rowCount();
            }
            if (locked)
            {
                c.locked = true;
            }
            constraints.put(tb, c);
            super.addImpl(comp, null, -1);
            tb.setVisible(c.visible);
            tb.setFloatable(!c.locked);
            tb.addMouseListener(popupListener);
            tb.addMouseMotionListener(dragListener);
        }
        else
        {
            super.addImpl(comp, cons, index);
        }
    }

    public void remove(Component comp)
    {
        super.remove(comp);
        if (comp instanceof Toolbar)
        {
            comp.removeMouseListener(popupListener);
            comp.removeMouseMotionListener(dragListener);
            constraints.remove(comp);
        }
    }

    public ToolbarConstraints getToolbarConstraints(Toolbar toolbar)
    {
        return (ToolbarConstraints) constraints.get(toolbar);
    }

    public void setToolbarConstraints(Toolbar toolbar, ToolbarConstraints c)
    {
        if (c.row < 0)
        {
            c.row = rowCount();
        }
        constraints.put(toolbar, c);
        toolbar.setVisible(c.visible);
        revalidate();
        repaint();
    }

    /**
     * The toolbar with the given name (or id), or null.
     */
    public Toolbar getToolbar(String name)
    {
        ArrayList list = getToolbars();
        for (int i = 0; i < list.size(); i++)
        {
            Toolbar tb = (Toolbar) list.get(i);
            if (name.equals(tb.getName()) || name.equals(tb.getID()))
            {
                return tb;
            }
        }
        return null;
    }

    private ArrayList getToolbars()
    {
        ArrayList list = new ArrayList();
        Component[] comps = getComponents();
        for (int i = 0; i < comps.length; i++)
        {
            if (comps[i] instanceof Toolbar)
            {
                list.add(comps[i]);
            }
        }
        return list;
    }

    private int rowCount()
    {
        int rows = 0;
        ArrayList list = getToolbars();
        for (int i = 0; i < list.size(); i++)
        {
            ToolbarConstraints c = getToolbarConstraints((Toolbar) list.get(i));
            if (c != null)
            {
                rows = Math.max(rows, c.row + 1);
            }
        }
        return rows;
    }

    /**
     * The row at a y position, counting only rows holding visible toolbars; below the last row
     * comes a new row.
     */
    private int rowAt(int y)
    {
        int[] rows = visibleRows();
        int top = getInsets().top;
        for (int i = 0; i < rows.length; i++)
        {
            int h = rowHeight(rows[i]);
            if (y < top + h)
            {
                return rows[i];
            }
            top += h;
        }
        return rows.length > 0 ? rows[rows.length - 1] + 1 : 0;
    }

    private int[] visibleRows()
    {
        ArrayList rows = new ArrayList();
        ArrayList list = getToolbars();
        for (int i = 0; i < list.size(); i++)
        {
            Toolbar tb = (Toolbar) list.get(i);
            ToolbarConstraints c = getToolbarConstraints(tb);
            if (tb.isVisible() && c != null && !rows.contains(Integer.valueOf(c.row)))
            {
                rows.add(Integer.valueOf(c.row));
            }
        }
        Collections.sort(rows);
        int[] result = new int[rows.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = ((Integer) rows.get(i)).intValue();
        }
        return result;
    }

    private ArrayList toolbarsInRow(int row)
    {
        ArrayList result = new ArrayList();
        ArrayList list = getToolbars();
        for (int i = 0; i < list.size(); i++)
        {
            Toolbar tb = (Toolbar) list.get(i);
            ToolbarConstraints c = getToolbarConstraints(tb);
            if (tb.isVisible() && c != null && c.row == row)
            {
                result.add(tb);
            }
        }
        Collections.sort(result, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                return getToolbarConstraints((Toolbar) a).x - getToolbarConstraints((Toolbar) b).x;
            }
        });
        return result;
    }

    private int rowHeight(int row)
    {
        int h = 0;
        ArrayList list = toolbarsInRow(row);
        for (int i = 0; i < list.size(); i++)
        {
            h = Math.max(h, ((Toolbar) list.get(i)).getPreferredSize().height);
        }
        return h;
    }

    /**
     * Moves the toolbar right next to the toolbar before it in its row.
     */
    public void autoPositionToolbar(Toolbar toolbar)
    {
        ToolbarConstraints c = getToolbarConstraints(toolbar);
        if (c == null)
        {
            return;
        }
        int x = 0;
        ArrayList list = toolbarsInRow(c.row);
        for (int i = 0; i < list.size() && list.get(i) != toolbar; i++)
        {
            Toolbar tb = (Toolbar) list.get(i);
            x = getToolbarConstraints(tb).x + tb.getPreferredSize().width;
        }
        c.x = x;
        revalidate();
        repaint();
    }

    /**
     * Removes repeated separators from the toolbars and takes out toolbars left empty.
     */
    public void cleanUpToolbars()
    {
        ArrayList list = getToolbars();
        for (int i = 0; i < list.size(); i++)
        {
            Toolbar tb = (Toolbar) list.get(i);
            tb.prettySeparators();
            if (tb.getCount(false) == 0)
            {
                remove(tb);
            }
        }
        revalidate();
        repaint();
    }

    /**
     * A menu with a check box per toolbar that shows or hides it.
     */
    public JMenu getToolbarMenu()
    {
        JMenu menu = new JMenu(TranslationManager.getInstance().getString("$Desktop.TOOLBARS"));
        menu.setName("Toolbars");
        ArrayList list = getToolbars();
        for (int i = 0; i < list.size(); i++)
        {
            Toolbar tb = (Toolbar) list.get(i);
            if (tb instanceof AxxMenuBar)
            {
                continue;
            }
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(tb.getName());
            item.setModel(tb.getVisibilityModel());
            menu.add(item);
        }
        return menu;
    }

    public void setActionVisible(AxxAction action, boolean visible)
    {
        ArrayList list = getToolbars();
        for (int i = 0; i < list.size(); i++)
        {
            ((Toolbar) list.get(i)).setActionVisible(action, visible);
        }
    }

    public void setShowLabels(boolean visible)
    {
        ArrayList list = getToolbars();
        for (int i = 0; i < list.size(); i++)
        {
            ((Toolbar) list.get(i)).setShowLabels(visible);
        }
        revalidate();
    }

    /**
     * Whether a right click offers the toolbar menu.
     */
    public void setEnablePopupMenu(boolean enabled)
    {
        popupEnabled = enabled;
    }

    /**
     * Locks all toolbars (present and added later) in place.
     */
    public void setLocked(boolean locked)
    {
        this.locked = locked;
        ArrayList list = getToolbars();
        for (int i = 0; i < list.size(); i++)
        {
            ((Toolbar) list.get(i)).setLocked(locked);
        }
    }

    /**
     * Places the rows below each other and the toolbars of a row at their x positions, each at
     * its preferred width but not over the next one or the right edge.
     */
    private class RowLayout implements LayoutManager
    {
        public void addLayoutComponent(String name, Component comp)
        {
        }

        public void removeLayoutComponent(Component comp)
        {
        }

        public Dimension preferredLayoutSize(Container parent)
        {
            Insets in = parent.getInsets();
            int[] rows = visibleRows();
            int w = 0;
            int h = 0;
            for (int r = 0; r < rows.length; r++)
            {
                ArrayList list = toolbarsInRow(rows[r]);
                int x = 0;
                for (int i = 0; i < list.size(); i++)
                {
                    Toolbar tb = (Toolbar) list.get(i);
                    x = Math.max(x, getToolbarConstraints(tb).x) + tb.getPreferredSize().width;
                }
                w = Math.max(w, x);
                h += rowHeight(rows[r]);
            }
            return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
        }

        public Dimension minimumLayoutSize(Container parent)
        {
            Dimension d = preferredLayoutSize(parent);
            return new Dimension(0, d.height);
        }

        public void layoutContainer(Container parent)
        {
            Insets in = parent.getInsets();
            int right = parent.getWidth() - in.right;
            int y = in.top;
            int[] rows = visibleRows();
            for (int r = 0; r < rows.length; r++)
            {
                int h = rowHeight(rows[r]);
                ArrayList list = toolbarsInRow(rows[r]);
                int x = in.left;
                for (int i = 0; i < list.size(); i++)
                {
                    Toolbar tb = (Toolbar) list.get(i);
                    x = Math.max(x, in.left + getToolbarConstraints(tb).x);
                    // A toolbar gets its preferred width (the next ones move right when it grew
                    // past their place); one that fills takes the room up to the next one.
                    int limit = right;
                    if (tb.isFillWidth() && i + 1 < list.size())
                    {
                        limit = Math.min(right, in.left + getToolbarConstraints((Toolbar) list.get(i + 1)).x);
                    }
                    int w = tb.isFillWidth() ? limit - x : Math.min(tb.getPreferredSize().width, limit - x);
                    w = Math.max(w, Math.min(Toolbar.ARROW_WIDTH + Toolbar.DRAGSIZE, right - x));
                    tb.setLocation(x, y);
                    tb.setSize(Math.max(0, w), h);
                    tb.validate();
                    x += w;
                }
                y += h;
            }
        }
    }
}
