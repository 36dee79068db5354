/*
 * Stand-in for com.loox.jloox.LxAbstractView of the JLoox graphics library (not served by any
 * registry): a Swing component showing a graph, with plain selecting, moving and creating.
 */
package com.loox.jloox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * Shows a graph scaled by a zoom factor. In edit mode 2 the user selects components (click,
 * shift-click, rubber band), moves them by dragging, deletes them with the Delete key and
 * creates new elements after {@link #startInteractiveCreation(Class, int)}. Mouse clicks and
 * double clicks are passed to the components' mouse listeners.
 */
public abstract class LxAbstractView extends JComponent {
    /** Edit modes: nothing can be changed, components can only be selected, full editing. */
    public static final int EDIT_NONE = 0;
    public static final int EDIT_SELECT = 1;
    public static final int EDIT_FULL = 2;

    /** Creation modes: drag a rectangle, click or drag, click points, drag a line. */
    public static final int CREATE_DRAG = 0;
    public static final int CREATE_DRAG_RECTANGLE = 1;
    public static final int CREATE_CLICK = 2;
    public static final int CREATE_POINTS = 3;
    public static final int CREATE_LINK = 4;

    private static final double DEFAULT_WIDTH = 60, DEFAULT_HEIGHT = 40;
    private static final int HANDLE = 5;

    private LxGraph graph;
    private double zoomFactor = 1.0;
    private int editMode = EDIT_NONE;
    private boolean antialiasing = false;
    private boolean tooltipsEnabled = false;
    private LxLayers layers = new LxLayers(true);
    private Dimension originalSize;
    private final List<ActionListener> actionListeners = new ArrayList<ActionListener>();
    private final List<LxCreationListener> creationListeners = new ArrayList<LxCreationListener>();

    // interaction state
    private Class<?> creationClass;
    private int creationMode;
    private final List<Double> creationPoints = new ArrayList<Double>();
    private Point2D pressPoint;
    private Point2D lastPoint;
    private Rectangle2D band;
    private boolean moving;
    private LxComponent pressed;

    protected LxAbstractView() {
        setLayout(null);
        setOpaque(true);
        setFocusable(true);
        MouseAdapter mouse = new MouseHandler();
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                handleKey(e);
            }
        });
    }

    // ---- graph and state

    public LxGraph getGraph() {
        return graph;
    }

    public void setGraph(LxGraph graph) {
        if (this.graph != null) {
            this.graph.removeView(this);
        }
        this.graph = graph;
        if (graph != null) {
            graph.addView(this);
        }
        repaint();
    }

    public double getZoomFactor() {
        return zoomFactor;
    }

    public void setZoomFactor(double zoom) {
        if (zoom > 0) {
            zoomFactor = zoom;
            setPreferredSize(computeSize());
            revalidate();
            repaint();
        }
    }

    public int getEditMode() {
        return editMode;
    }

    public void setEditMode(int mode) {
        editMode = mode;
        repaint();
    }

    public boolean isAntialiasingActivated() {
        return antialiasing;
    }

    public void setAntialiasingActivated(boolean on) {
        antialiasing = on;
        repaint();
    }

    public boolean isTooltipsEnabled() {
        return tooltipsEnabled;
    }

    public void setTooltipsEnabled(boolean on) {
        tooltipsEnabled = on;
        if (on) {
            ToolTipManager.sharedInstance().registerComponent(this);
        } else {
            ToolTipManager.sharedInstance().unregisterComponent(this);
        }
    }

    /** Closes a tool tip that is showing. */
    public void hideTooltip() {
        ToolTipManager.sharedInstance().mouseExited(
                new MouseEvent(this, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, 0, 0, 0, false));
    }

    /** The layers shown. */
    public LxLayers getLayers() {
        return layers;
    }

    public void setLayers(LxLayers layers) {
        this.layers = layers;
        repaint();
    }

    /** The size of the drawing in graph units (without zoom). */
    public void setOriginalSize(int width, int height) {
        originalSize = new Dimension(width, height);
    }

    public Dimension getOriginalSize() {
        return originalSize;
    }

    /**
     * The zoomed size: that of the drawing, or when none was set, that of the components.
     */
    public Dimension computeSize() {
        double w = 0, h = 0;
        if (originalSize != null) {
            w = originalSize.width;
            h = originalSize.height;
        } else if (graph != null) {
            for (LxComponent c : graph.getComponents()) {
                w = Math.max(w, c.getX() + c.getWidth());
                h = Math.max(h, c.getY() + c.getHeight());
            }
        }
        return new Dimension((int) Math.ceil(w * zoomFactor), (int) Math.ceil(h * zoomFactor));
    }

    // ---- listeners

    public void addActionListener(ActionListener l) {
        actionListeners.add(l);
    }

    public void removeActionListener(ActionListener l) {
        actionListeners.remove(l);
    }

    /** Tells the action listeners of a command (the view is the source). */
    protected void fireActionPerformed(String command) {
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
        for (ActionListener l : new ArrayList<ActionListener>(actionListeners)) {
            l.actionPerformed(e);
        }
    }

    public void addInteractiveCreationListener(LxCreationListener l) {
        creationListeners.add(l);
    }

    public void removeInteractiveCreationListener(LxCreationListener l) {
        creationListeners.remove(l);
    }

    // ---- coordinates and finding

    /** A view point in graph coordinates. */
    public Point2D toGraph(int x, int y) {
        return new Point2D.Double(x / zoomFactor, y / zoomFactor);
    }

    /**
     * The topmost visible component of the graph (not of a group) at the view point, or null.
     */
    public LxComponent getLxComponentAt(int x, int y) {
        if (graph == null) {
            return null;
        }
        Point2D p = toGraph(x, y);
        LxComponent[] comps = graph.getComponents();
        for (int i = comps.length - 1; i >= 0; i--) {
            LxComponent c = comps[i];
            if (c.isVisible() && c.isOnLayers(layers) && c.contains(p.getX(), p.getY())) {
                return c;
            }
        }
        return null;
    }

    /** The tool tip for a view point; none by default. */
    protected String getTooltipAt(int x, int y) {
        return null;
    }

    public String getToolTipText(MouseEvent e) {
        return tooltipsEnabled ? getTooltipAt(e.getX(), e.getY()) : null;
    }

    /**
     * Called for a single click on a component while the view cannot be edited; nothing by
     * default.
     */
    protected void componentClicked(LxComponent comp, MouseEvent e) {
    }

    // ---- interactive creation

    /**
     * The next mouse gesture in the view creates an element of the class (which needs a
     * constructor without arguments); the creation listeners are told of it.
     */
    public void startInteractiveCreation(Class<?> elementClass, int mode) {
        creationClass = elementClass;
        creationMode = mode;
        creationPoints.clear();
        setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    }

    public boolean isCreating() {
        return creationClass != null;
    }

    private void finishCreation(Rectangle2D r, double[] points, LxHandle start, LxHandle end) {
        Class<?> c = creationClass;
        int mode = creationMode;
        creationClass = null;
        creationPoints.clear();
        setCursor(null);
        LxElement element = null;
        if (c != null && r != null && graph != null) {
            try {
                element = (LxElement) c.getDeclaredConstructor().newInstance();
            } catch (Exception ex) {
                throw new IllegalStateException("Unable to create " + c.getName(), ex);
            }
            element.createdInteractively(r, points, mode);
            if (!(element instanceof LxAbstractTextArea) && !(element instanceof LxAbstractImage)) {
                element.applyAttributesToSelection(graph);
            }
            if (element instanceof LxAbstractLink) {
                ((LxAbstractLink) element).setStartHandle(start);
                ((LxAbstractLink) element).setEndHandle(end);
            }
            graph.startUndoEdit("create");
            graph.add(element);
            graph.finishUndoEdit();
            graph.unselectAll();
            element.setSelected(true);
        }
        LxCreationEvent e = new LxCreationEvent(this, element);
        for (LxCreationListener l : new ArrayList<LxCreationListener>(creationListeners)) {
            l.elementCreated(e);
        }
    }

    private double[] pointArray() {
        double[] p = new double[creationPoints.size()];
        for (int i = 0; i < p.length; i++) {
            p[i] = creationPoints.get(i);
        }
        return p;
    }

    // ---- painting

    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0.create();
        try {
            Color bg = graph != null && graph.getBackground() != null ? graph.getBackground() : getBackground();
            g.setColor(bg != null ? bg : Color.white);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (antialiasing) {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            }
            if (graph == null) {
                return;
            }
            Graphics2D gz = (Graphics2D) g.create();
            gz.scale(zoomFactor, zoomFactor);
            graph.paint(gz, layers);
            gz.dispose();
            if (editMode != EDIT_NONE) {
                g.setColor(Color.blue);
                for (LxComponent c : graph.getSelectedComponents()) {
                    Rectangle2D r = c.getAbsoluteBounds();
                    int x1 = (int) (r.getX() * zoomFactor), y1 = (int) (r.getY() * zoomFactor);
                    int x2 = (int) (r.getMaxX() * zoomFactor), y2 = (int) (r.getMaxY() * zoomFactor);
                    int[][] pts = {{x1, y1}, {x2, y1}, {x2, y2}, {x1, y2}};
                    for (int[] p : pts) {
                        g.fillRect(p[0] - HANDLE / 2, p[1] - HANDLE / 2, HANDLE, HANDLE);
                    }
                }
                if (band != null) {
                    g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] {3f}, 0f));
                    g.drawRect((int) (band.getX() * zoomFactor), (int) (band.getY() * zoomFactor),
                            (int) (band.getWidth() * zoomFactor), (int) (band.getHeight() * zoomFactor));
                }
                if (creationMode == CREATE_POINTS && creationClass != null && creationPoints.size() >= 2) {
                    double[] p = pointArray();
                    for (int i = 2; i + 1 < p.length; i += 2) {
                        g.drawLine((int) (p[i - 2] * zoomFactor), (int) (p[i - 1] * zoomFactor),
                                (int) (p[i] * zoomFactor), (int) (p[i + 1] * zoomFactor));
                    }
                }
            }
        } finally {
            g.dispose();
        }
    }

    // ---- input

    private void handleKey(KeyEvent e) {
        if (graph == null || editMode != EDIT_FULL) {
            return;
        }
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE && creationClass != null) {
            finishCreation(null, null, null, null);
        } else if (e.getKeyCode() == KeyEvent.VK_DELETE) {
            LxComponent[] sel = graph.getUnlockedSelectedObjects();
            if (sel.length > 0) {
                graph.startUndoEdit("delete");
                for (LxComponent c : sel) {
                    if (c.getParent() != null) {
                        c.getParent().remove(c);
                    }
                }
                graph.finishUndoEdit();
            }
        }
    }

    private void fireMouse(LxComponent comp, MouseEvent awt, int kind) {
        if (comp == null) {
            return;
        }
        LxMouseEvent e = new LxMouseEvent(this, comp, awt);
        for (LxMouseListener l : comp.getMouseListeners()) {
            switch (kind) {
                case 0: l.mousePressed(e); break;
                case 1: l.mouseReleased(e); break;
                case 2: l.mouseClicked(e); break;
                default: l.mouseDoubleClicked(e);
            }
        }
    }

    private final class MouseHandler extends MouseAdapter {
        public void mousePressed(MouseEvent e) {
            if (!hasFocus()) {
                requestFocusInWindow();
            }
            Point2D p = toGraph(e.getX(), e.getY());
            pressPoint = lastPoint = p;
            moving = false;
            band = null;
            if (creationClass != null) {
                return;
            }
            pressed = getLxComponentAt(e.getX(), e.getY());
            if (editMode != EDIT_NONE && graph != null && SwingUtilities.isLeftMouseButton(e)) {
                if (pressed != null) {
                    if (e.isShiftDown()) {
                        pressed.setSelected(!pressed.isSelected());
                    } else if (!pressed.isSelected()) {
                        graph.unselectAll();
                        pressed.setSelected(true);
                    }
                } else {
                    if (!e.isShiftDown()) {
                        graph.unselectAll();
                    }
                    band = new Rectangle2D.Double(p.getX(), p.getY(), 0, 0);
                }
            }
            fireMouse(pressed, e, 0);
        }

        public void mouseDragged(MouseEvent e) {
            Point2D p = toGraph(e.getX(), e.getY());
            if (creationClass != null) {
                if (creationMode != CREATE_POINTS) {
                    band = rect(pressPoint, p);
                    repaint();
                }
                return;
            }
            if (editMode != EDIT_FULL || graph == null || !SwingUtilities.isLeftMouseButton(e)) {
                return;
            }
            if (band != null) {
                band = rect(pressPoint, p);
                repaint();
            } else if (pressed != null && pressed.isSelected()) {
                if (!moving) {
                    moving = true;
                    graph.startUndoEdit("move");
                }
                double dx = p.getX() - lastPoint.getX(), dy = p.getY() - lastPoint.getY();
                for (LxComponent c : graph.getUnlockedSelectedObjects()) {
                    c.translate(dx, dy);
                }
                lastPoint = p;
            }
        }

        public void mouseReleased(MouseEvent e) {
            Point2D p = toGraph(e.getX(), e.getY());
            if (creationClass != null) {
                band = null;
                if (creationMode == CREATE_POINTS) {
                    creationPoints.add(p.getX());
                    creationPoints.add(p.getY());
                    repaint();
                } else if (creationMode == CREATE_LINK) {
                    LxComponent a = componentAt(pressPoint), z = componentAt(p);
                    finishCreation(rect(pressPoint, p), new double[] {pressPoint.getX(), pressPoint.getY(), p.getX(), p.getY()},
                            a == null ? null : a.getHandle(0), z == null ? null : z.getHandle(0));
                } else {
                    Rectangle2D r = rect(pressPoint, p);
                    if (r.getWidth() < 3 && r.getHeight() < 3) {
                        r = creationMode == CREATE_CLICK ? new Rectangle2D.Double(p.getX(), p.getY(), 0, 0)
                                : new Rectangle2D.Double(p.getX(), p.getY(), DEFAULT_WIDTH, DEFAULT_HEIGHT);
                    }
                    finishCreation(r, null, null, null);
                }
                return;
            }
            if (moving) {
                moving = false;
                graph.finishUndoEdit();
            }
            if (band != null && graph != null) {
                for (LxComponent c : graph.getComponents()) {
                    if (c.isVisible() && c.isOnLayers(layers) && band.contains(c.getBounds2D())) {
                        c.setSelected(true);
                    }
                }
                band = null;
                repaint();
            }
            fireMouse(pressed, e, 1);
        }

        public void mouseClicked(MouseEvent e) {
            if (creationClass != null) {
                if (creationMode == CREATE_POINTS && e.getClickCount() >= 2 && creationPoints.size() >= 4) {
                    // the double click added its point twice
                    creationPoints.remove(creationPoints.size() - 1);
                    creationPoints.remove(creationPoints.size() - 1);
                    double[] pts = pointArray();
                    finishCreation(bounds(pts), pts, null, null);
                }
                return;
            }
            LxComponent comp = getLxComponentAt(e.getX(), e.getY());
            if (comp == null) {
                return;
            }
            if (e.getClickCount() >= 2) {
                fireMouse(comp, e, 3);
                if (comp.hasDefaultDoubleClickBehavior() && editMode == EDIT_FULL) {
                    comp.doDefaultDoubleClick(LxAbstractView.this);
                }
            } else {
                fireMouse(comp, e, 2);
                if (editMode == EDIT_NONE && SwingUtilities.isLeftMouseButton(e)) {
                    componentClicked(comp, e);
                }
            }
        }
    }

    private LxComponent componentAt(Point2D p) {
        return getLxComponentAt((int) (p.getX() * zoomFactor), (int) (p.getY() * zoomFactor));
    }

    private static Rectangle2D rect(Point2D a, Point2D b) {
        return new Rectangle2D.Double(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()),
                Math.abs(a.getX() - b.getX()), Math.abs(a.getY() - b.getY()));
    }

    private static Rectangle2D bounds(double[] pts) {
        Rectangle2D r = new Rectangle2D.Double(pts[0], pts[1], 0, 0);
        for (int i = 2; i + 1 < pts.length; i += 2) {
            r.add(pts[i], pts[i + 1]);
        }
        return r;
    }
}
