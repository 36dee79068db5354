/*
 * Stand-in for com.loox.jloox.LxComponent of the JLoox graphics library (not served by any
 * registry): a graphic component that keeps its state and paints plainly with Java 2D.
 */
package com.loox.jloox;

import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;

/**
 * A graphic component of a graph. Its bounds are in the coordinates of its container: graph
 * units for a component of the graph, relative to the group for a component of a group.
 */
public abstract class LxComponent implements Cloneable, Serializable {
    protected double x, y, width, height;
    private String name;
    private transient LxContainer parent;
    private boolean visible = true;
    private boolean selected = false;
    private boolean writable = true;
    private LxLayers layers;
    private boolean defaultDoubleClickBehavior = true;
    private transient List<LxMouseListener> mouseListeners = new ArrayList<LxMouseListener>();
    private transient Map<String, Action> actions = new HashMap<String, Action>();

    public LxComponent() {
    }

    /**
     * @param container where the component is added; may be null
     */
    public LxComponent(LxContainer container) {
        this(container, null);
    }

    /**
     * @param container where the component is added; may be null
     * @param r the bounds; may be null
     */
    public LxComponent(LxContainer container, Rectangle2D r) {
        if (r != null) {
            x = r.getX();
            y = r.getY();
            width = r.getWidth();
            height = r.getHeight();
        }
        if (container != null) {
            container.add(this);
        }
    }

    // ---- geometry

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    /**
     * Sets position and size; every other geometry setter comes here.
     */
    public void setBounds(double x, double y, double w, double h) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        fireVisualChanged();
    }

    public void setBounds(Rectangle2D r) {
        setBounds(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    public Rectangle2D getBounds2D() {
        return new Rectangle2D.Double(x, y, width, height);
    }

    public void setLocation(double x, double y) {
        setBounds(x, y, getWidth(), getHeight());
    }

    public void setLocation(Point2D p) {
        setLocation(p.getX(), p.getY());
    }

    public Point2D getLocation() {
        return new Point2D.Double(getX(), getY());
    }

    public void setSize(double w, double h) {
        setBounds(getX(), getY(), w, h);
    }

    public void setSize(Dimension2D d) {
        setSize(d.getWidth(), d.getHeight());
    }

    public Dimension2D getSize() {
        final double w = getWidth(), h = getHeight();
        return new Dimension2D() {
            private double dw = w, dh = h;

            public double getWidth() {
                return dw;
            }

            public double getHeight() {
                return dh;
            }

            public void setSize(double width, double height) {
                dw = width;
                dh = height;
            }
        };
    }

    public void setWidth(double w) {
        setSize(w, getHeight());
    }

    public void setHeight(double h) {
        setSize(getWidth(), h);
    }

    /** Moves the component by the given offsets. */
    public void translate(double dx, double dy) {
        setLocation(getX() + dx, getY() + dy);
    }

    /**
     * The bounds in graph coordinates (the offsets of the enclosing groups added).
     */
    public Rectangle2D getAbsoluteBounds() {
        Point2D o = getContainerOrigin(parent);
        return new Rectangle2D.Double(getX() + o.getX(), getY() + o.getY(), getWidth(), getHeight());
    }

    /** The graph position of the origin of a container's coordinates. */
    static Point2D getContainerOrigin(LxContainer c) {
        double ox = 0, oy = 0;
        while (c instanceof LxComponent) {
            LxComponent p = (LxComponent) c;
            ox += p.getX();
            oy += p.getY();
            c = p.getParent();
        }
        return new Point2D.Double(ox, oy);
    }

    /**
     * True when the point (in the container's coordinates) lies on the component.
     */
    public boolean contains(double px, double py) {
        return px >= getX() && px <= getX() + getWidth() && py >= getY() && py <= getY() + getHeight();
    }

    // ---- identity, container and state

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LxContainer getParent() {
        return parent;
    }

    void setParent(LxContainer parent) {
        this.parent = parent;
    }

    /** The graph the component lies in, or null. */
    public LxGraph getGraph() {
        return parent == null ? null : parent.getGraph();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        fireVisualChanged();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            LxGraph g = getGraph();
            if (g != null) {
                g.selectionChanged(this);
            }
        }
    }

    /** False for a locked component, which the user can neither move nor edit. */
    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    public LxLayers getLayers() {
        return layers;
    }

    public void setLayers(LxLayers layers) {
        this.layers = layers;
        fireVisualChanged();
    }

    /** Shown in a view when it lies on a layer the view shows (or on no layer set). */
    public boolean isOnLayers(LxLayers shown) {
        return layers == null || shown == null || layers.intersects(shown);
    }

    public LxHandle getHandle(int index) {
        return new LxHandle(this, index);
    }

    // ---- behaviour

    public void addMouseListener(LxMouseListener l) {
        mouseListeners.add(l);
    }

    public void removeMouseListener(LxMouseListener l) {
        mouseListeners.remove(l);
    }

    public LxMouseListener[] getMouseListeners() {
        return mouseListeners.toArray(new LxMouseListener[0]);
    }

    /**
     * Whether a double click does the component's own default (for example editing a text).
     */
    public void setDefaultDoubleClickBehavior(boolean on) {
        defaultDoubleClickBehavior = on;
    }

    public boolean hasDefaultDoubleClickBehavior() {
        return defaultDoubleClickBehavior;
    }

    public void removeDefaultDoubleClickBehavior() {
        setDefaultDoubleClickBehavior(false);
    }

    /** A named action of the component (see the subclasses), or null. */
    public Action getAction(String name) {
        return actions.get(name);
    }

    protected void putAction(String name, Action action) {
        actions.put(name, action);
    }

    /** Called by a view on a double click; the default does nothing. */
    protected void doDefaultDoubleClick(LxAbstractView view) {
    }

    /**
     * Tells the graph the component looks different now (repaints the views and marks the graph
     * modified).
     */
    public void fireVisualChanged() {
        LxGraph g = getGraph();
        if (g != null) {
            g.componentChanged(this);
        }
    }

    public void repaint() {
        fireVisualChanged();
    }

    // ---- painting and text form

    /**
     * Paints the component in its container's coordinates.
     */
    public abstract void paint(Graphics2D g);

    /**
     * Puts the component's state into the map, as text values.
     */
    protected void writeAttributes(Map<String, String> a) {
        a.put("name", name);
        a.put("bounds", LxText.numbers(new double[] {x, y, width, height}));
        if (!visible) {
            a.put("visible", "false");
        }
        if (!writable) {
            a.put("writable", "false");
        }
        if (layers != null) {
            a.put("layers", Long.toHexString(layers.getBits()));
        }
        if (!defaultDoubleClickBehavior) {
            a.put("defaultDoubleClick", "false");
        }
    }

    /**
     * Takes the state back from the map written by {@link #writeAttributes}.
     */
    protected void readAttributes(Map<String, String> a) {
        name = a.get("name");
        double[] b = LxText.numbers(a.get("bounds"));
        if (b != null && b.length == 4) {
            x = b[0];
            y = b[1];
            width = b[2];
            height = b[3];
        }
        visible = LxText.bool(a, "visible", true);
        writable = LxText.bool(a, "writable", true);
        String l = a.get("layers");
        layers = l == null ? null : new LxLayers(Long.parseUnsignedLong(l, 16));
        defaultDoubleClickBehavior = LxText.bool(a, "defaultDoubleClick", true);
    }

    /**
     * A copy outside any container, unselected and without mouse listeners.
     */
    public Object clone() {
        try {
            LxComponent c = (LxComponent) super.clone();
            c.parent = null;
            c.selected = false;
            c.mouseListeners = new ArrayList<LxMouseListener>();
            c.actions = new HashMap<String, Action>();
            c.layers = layers == null ? null : (LxLayers) layers.clone();
            c.initActions();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    /** Registers the component's named actions; called again for a clone. */
    protected void initActions() {
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        mouseListeners = new ArrayList<LxMouseListener>();
        actions = new HashMap<String, Action>();
        initActions();
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + (name != null ? name + "," : "") + x + "," + y + "," + width + "x"
                + height + "]";
    }
}
