/*
 * Stand-in for com.loox.jloox.LxAbstractLink of the JLoox graphics library (not served by any registry):
 * a line joining two components (or two points).
 */
package com.loox.jloox;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Map;

/**
 * A straight line from a start to an end. Each end is either a handle of a component (the line
 * follows the component when it moves) or a fixed point in graph coordinates. A link lies in
 * the graph itself; its bounds are those of its two ends.
 */
public abstract class LxAbstractLink extends LxElement {
    private LxHandle start, end;
    private Point2D startPoint = new Point2D.Double(), endPoint = new Point2D.Double();
    /** Names and handle indexes of the ends, kept until they are resolved after reading. */
    private String startRef, endRef;

    public LxAbstractLink() {
        this(null, null);
    }

    public LxAbstractLink(LxHandle start, LxHandle end) {
        this.start = start;
        this.end = end;
        setPaint(null);
        updateBounds();
    }

    public LxAbstractLink(LxContainer container, Point2D p1, Point2D p2) {
        super(container);
        startPoint = (Point2D) p1.clone();
        endPoint = (Point2D) p2.clone();
        updateBounds();
    }

    public static void createInteractively(Class<?> elementClass, LxAbstractView view) {
        view.startInteractiveCreation(elementClass, LxAbstractView.CREATE_LINK);
    }

    public LxHandle getStartHandle() {
        return start;
    }

    public LxHandle getEndHandle() {
        return end;
    }

    public void setStartHandle(LxHandle h) {
        start = h;
        startRef = null;
        updateBounds();
        fireVisualChanged();
    }

    public void setEndHandle(LxHandle h) {
        end = h;
        endRef = null;
        updateBounds();
        fireVisualChanged();
    }

    public LxComponent getStartComponent() {
        return start == null ? null : start.getComponent();
    }

    public LxComponent getEndComponent() {
        return end == null ? null : end.getComponent();
    }

    public Point2D getStartPoint() {
        return start != null ? start.getLocation() : (Point2D) startPoint.clone();
    }

    public Point2D getEndPoint() {
        return end != null ? end.getLocation() : (Point2D) endPoint.clone();
    }

    protected boolean isOpen() {
        return true;
    }

    private void updateBounds() {
        Point2D a = getStartPoint(), b = getEndPoint();
        x = Math.min(a.getX(), b.getX());
        y = Math.min(a.getY(), b.getY());
        width = Math.abs(a.getX() - b.getX());
        height = Math.abs(a.getY() - b.getY());
    }

    public double getX() {
        updateBounds();
        return x;
    }

    public double getY() {
        updateBounds();
        return y;
    }

    public double getWidth() {
        updateBounds();
        return width;
    }

    public double getHeight() {
        updateBounds();
        return height;
    }

    /** Moves the fixed ends; ends on handles stay with their components. */
    public void setBounds(double nx, double ny, double w, double h) {
        updateBounds();
        double dx = nx - x, dy = ny - y;
        startPoint.setLocation(startPoint.getX() + dx, startPoint.getY() + dy);
        endPoint.setLocation(endPoint.getX() + dx, endPoint.getY() + dy);
        updateBounds();
        fireVisualChanged();
    }

    protected void createdInteractively(java.awt.geom.Rectangle2D r, double[] points, int mode) {
        startPoint = new Point2D.Double(points[0], points[1]);
        endPoint = new Point2D.Double(points[2], points[3]);
        updateBounds();
    }

    public Shape getShape() {
        return new Line2D.Double(getStartPoint(), getEndPoint());
    }

    /**
     * Ties ends read back from text to the components of the graph with the written names.
     */
    void resolve(LxGraph graph) {
        if (startRef != null) {
            start = handle(graph, startRef);
        }
        if (endRef != null) {
            end = handle(graph, endRef);
        }
        startRef = endRef = null;
        updateBounds();
    }

    private static LxHandle handle(LxGraph graph, String ref) {
        int colon = ref.lastIndexOf(':');
        LxComponent c = graph.getComponent(ref.substring(0, colon));
        return c == null ? null : c.getHandle(Integer.parseInt(ref.substring(colon + 1)));
    }

    private static String ref(LxHandle h) {
        return h == null || h.getComponent().getName() == null ? null
                : h.getComponent().getName() + ":" + h.getIndex();
    }

    protected void writeAttributes(Map<String, String> a) {
        super.writeAttributes(a);
        Point2D p = getStartPoint(), q = getEndPoint();
        a.put("ends", LxText.numbers(new double[] {p.getX(), p.getY(), q.getX(), q.getY()}));
        a.put("start", ref(start));
        a.put("end", ref(end));
    }

    protected void readAttributes(Map<String, String> a) {
        super.readAttributes(a);
        double[] e = LxText.numbers(a.get("ends"));
        if (e != null && e.length == 4) {
            startPoint = new Point2D.Double(e[0], e[1]);
            endPoint = new Point2D.Double(e[2], e[3]);
        }
        start = end = null;
        startRef = a.get("start");
        endRef = a.get("end");
    }

    public Object clone() {
        LxAbstractLink l = (LxAbstractLink) super.clone();
        l.startPoint = getStartPoint();
        l.endPoint = getEndPoint();
        return l;
    }
}
