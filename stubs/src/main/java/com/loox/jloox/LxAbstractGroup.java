/*
 * Stand-in for com.loox.jloox.LxAbstractGroup of the JLoox graphics library (not served by any registry):
 * a component made of other components.
 */
package com.loox.jloox;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A group of components. The children's bounds are relative to the group's origin; the group's
 * bounds grow to hold every child added, and resizing the group scales its children.
 */
public abstract class LxAbstractGroup extends LxComponent implements LxContainer {
    /** Set while components are being grouped by a command. */
    public static boolean isGrouping = false;

    private List<LxComponent> children = new ArrayList<LxComponent>();

    public LxAbstractGroup() {
        this(null);
    }

    public LxAbstractGroup(LxContainer container) {
        super(container);
    }

    /**
     * Adds a component, keeping its place on the graph: a component in another container is
     * taken out of it; a component in no container is taken to be placed in the coordinates of
     * this group's container.
     */
    public void add(LxComponent comp) {
        add(comp, -1);
    }

    public void add(LxComponent comp, int index) {
        Point2D origin = getContainerOrigin(getParent());
        Rectangle2D abs;
        if (comp.getParent() != null) {
            abs = comp.getAbsoluteBounds();
            comp.getParent().remove(comp);
        } else {
            abs = new Rectangle2D.Double(comp.getX() + origin.getX(), comp.getY() + origin.getY(), comp.getWidth(),
                    comp.getHeight());
        }
        if (children.isEmpty() && width == 0 && height == 0) {
            x = abs.getX() - origin.getX();
            y = abs.getY() - origin.getY();
        }
        comp.x = abs.getX() - origin.getX() - x;
        comp.y = abs.getY() - origin.getY() - y;
        addChild(comp, index);
        fitChildren();
        fireVisualChanged();
    }

    /** Adds a child whose bounds are already relative to the group. */
    void addChild(LxComponent comp, int index) {
        if (index < 0 || index > children.size()) {
            children.add(comp);
        } else {
            children.add(index, comp);
        }
        comp.setParent(this);
    }

    /**
     * Grows the group's bounds to hold every child, moving the origin when a child lies left of
     * or above it.
     */
    private void fitChildren() {
        double minX = 0, minY = 0, maxX = width, maxY = height;
        for (LxComponent c : children) {
            minX = Math.min(minX, c.getX());
            minY = Math.min(minY, c.getY());
            maxX = Math.max(maxX, c.getX() + c.getWidth());
            maxY = Math.max(maxY, c.getY() + c.getHeight());
        }
        if (minX != 0 || minY != 0) {
            for (LxComponent c : children) {
                c.x -= minX;
                c.y -= minY;
            }
            x += minX;
            y += minY;
        }
        width = maxX - minX;
        height = maxY - minY;
    }

    /**
     * Takes a child out; its bounds are turned into the coordinates of this group's container.
     */
    public void remove(LxComponent comp) {
        if (children.remove(comp)) {
            comp.setParent(null);
            comp.x += x;
            comp.y += y;
            comp.setSelected(false);
            fireVisualChanged();
        }
    }

    public LxComponent[] getComponents() {
        return children.toArray(new LxComponent[0]);
    }

    public int getComponentCount() {
        return children.size();
    }

    public LxComponent getComponent(int index) {
        return children.get(index);
    }

    public int getComponentIndex(LxComponent comp) {
        return children.indexOf(comp);
    }

    /** Replaces the children as they are (used when an edit is undone). */
    void setChildren(List<LxComponent> list) {
        for (LxComponent c : children) {
            if (c.getParent() == this) {
                c.setParent(null);
            }
        }
        children = new ArrayList<LxComponent>(list);
        for (LxComponent c : children) {
            c.setParent(this);
        }
    }

    /** Resizing scales the children. */
    public void setBounds(double nx, double ny, double w, double h) {
        double sx = width > 0 ? w / width : 1, sy = height > 0 ? h / height : 1;
        if (sx != 1 || sy != 1) {
            for (LxComponent c : children) {
                c.setBounds(c.getX() * sx, c.getY() * sy, c.getWidth() * sx, c.getHeight() * sy);
            }
        }
        super.setBounds(nx, ny, w, h);
    }

    public boolean contains(double px, double py) {
        if (!super.contains(px, py)) {
            return false;
        }
        for (LxComponent c : children) {
            if (c.isVisible() && c.contains(px - x, py - y)) {
                return true;
            }
        }
        return children.isEmpty();
    }

    public void paint(Graphics2D g) {
        g.translate(x, y);
        try {
            for (LxComponent c : children) {
                if (c.isVisible()) {
                    c.paint(g);
                }
            }
        } finally {
            g.translate(-x, -y);
        }
    }

    /** Gives every element of the group the graph's default attributes. */
    public void applyAttributesToSelection(LxGraph graph) {
        for (LxComponent c : children) {
            if (c instanceof LxElement) {
                ((LxElement) c).applyAttributesToSelection(graph);
            } else if (c instanceof LxAbstractGroup) {
                ((LxAbstractGroup) c).applyAttributesToSelection(graph);
            }
        }
    }

    /** Sets the paint of every element of the group. */
    public void setPaint(Paint paint) {
        for (LxComponent c : children) {
            if (c instanceof LxElement) {
                ((LxElement) c).setPaint(paint);
            } else if (c instanceof LxAbstractGroup) {
                ((LxAbstractGroup) c).setPaint(paint);
            }
        }
    }

    /** Sets the line color of every element of the group. */
    public void setLineColor(Color color) {
        for (LxComponent c : children) {
            if (c instanceof LxElement) {
                ((LxElement) c).setLineColor(color);
            } else if (c instanceof LxAbstractGroup) {
                ((LxAbstractGroup) c).setLineColor(color);
            }
        }
    }

    /** Sets the line thickness of every element of the group. */
    public void setLineThickness(float thickness) {
        for (LxComponent c : children) {
            if (c instanceof LxElement) {
                ((LxElement) c).setLineThickness(thickness);
            } else if (c instanceof LxAbstractGroup) {
                ((LxAbstractGroup) c).setLineThickness(thickness);
            }
        }
    }

    /** Sets a predefined dash style on every element of the group. */
    public void setLineDashes(int style) {
        for (LxComponent c : children) {
            if (c instanceof LxElement) {
                ((LxElement) c).setLineDashes(style);
            } else if (c instanceof LxAbstractGroup) {
                ((LxAbstractGroup) c).setLineDashes(style);
            }
        }
    }

    /**
     * Puts the children back into the group's container, in the group's place, and removes the
     * group. Returns the children.
     */
    public LxComponent[] ungroup() {
        LxContainer cont = getParent();
        LxComponent[] comps = getComponents();
        if (cont != null) {
            int index = cont.getComponentIndex(this);
            for (int i = 0; i < comps.length; i++) {
                remove(comps[i]);
                cont.add(comps[i], index + i);
            }
            cont.remove(this);
        }
        return comps;
    }

    public Object clone() {
        LxAbstractGroup g = (LxAbstractGroup) super.clone();
        g.children = new ArrayList<LxComponent>();
        for (LxComponent c : children) {
            g.addChild((LxComponent) c.clone(), -1);
        }
        return g;
    }

    protected void writeAttributes(Map<String, String> a) {
        super.writeAttributes(a);
    }

    protected void readAttributes(Map<String, String> a) {
        super.readAttributes(a);
    }
}
