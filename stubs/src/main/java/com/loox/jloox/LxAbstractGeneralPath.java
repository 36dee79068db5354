/*
 * Stand-in for com.loox.jloox.LxAbstractGeneralPath of the JLoox graphics library (not served by any registry):
 * a polygon or polyline through a list of points.
 */
package com.loox.jloox;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Map;

/**
 * A path through points, closed (a polygon) or open (a polyline). The points are kept relative
 * to the bounds, so moving or resizing the bounds moves or scales the path.
 */
public abstract class LxAbstractGeneralPath extends LxElement {
    /** Point coordinates as fractions of the bounds: x0, y0, x1, y1, ... */
    private double[] rel = new double[0];
    private boolean closed = true;

    public LxAbstractGeneralPath() {
        this(null);
    }

    public LxAbstractGeneralPath(LxContainer container) {
        super(container);
    }

    public static void createInteractively(Class<?> elementClass, LxAbstractView view) {
        view.startInteractiveCreation(elementClass, LxAbstractView.CREATE_POINTS);
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
        fireVisualChanged();
    }

    protected boolean isOpen() {
        return !closed;
    }

    /**
     * Sets the points (x0, y0, x1, y1, ... in the container's coordinates); the bounds become
     * those of the points.
     */
    public void setPoints(double[] pts) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i + 1 < pts.length; i += 2) {
            minX = Math.min(minX, pts[i]);
            maxX = Math.max(maxX, pts[i]);
            minY = Math.min(minY, pts[i + 1]);
            maxY = Math.max(maxY, pts[i + 1]);
        }
        if (pts.length < 2) {
            minX = minY = maxX = maxY = 0;
        }
        double w = maxX - minX, h = maxY - minY;
        rel = new double[pts.length - pts.length % 2];
        for (int i = 0; i < rel.length; i += 2) {
            rel[i] = w == 0 ? 0 : (pts[i] - minX) / w;
            rel[i + 1] = h == 0 ? 0 : (pts[i + 1] - minY) / h;
        }
        setBounds(minX, minY, w, h);
    }

    /** The points in the container's coordinates. */
    public double[] getPoints() {
        double[] pts = new double[rel.length];
        for (int i = 0; i < rel.length; i += 2) {
            pts[i] = x + rel[i] * width;
            pts[i + 1] = y + rel[i + 1] * height;
        }
        return pts;
    }

    public int getPointCount() {
        return rel.length / 2;
    }

    protected void createdInteractively(Rectangle2D r, double[] points, int mode) {
        if (points != null) {
            setPoints(points);
        } else {
            setPoints(new double[] {r.getX(), r.getY(), r.getMaxX(), r.getMaxY()});
        }
    }

    public Shape getShape() {
        GeneralPath p = new GeneralPath();
        double[] pts = getPoints();
        for (int i = 0; i + 1 < pts.length; i += 2) {
            if (i == 0) {
                p.moveTo(pts[i], pts[i + 1]);
            } else {
                p.lineTo(pts[i], pts[i + 1]);
            }
        }
        if (closed && pts.length > 2) {
            p.closePath();
        }
        return p;
    }

    protected void writeAttributes(Map<String, String> a) {
        super.writeAttributes(a);
        a.put("closed", Boolean.toString(closed));
        a.put("points", LxText.numbers(rel));
    }

    protected void readAttributes(Map<String, String> a) {
        super.readAttributes(a);
        closed = LxText.bool(a, "closed", true);
        double[] p = LxText.numbers(a.get("points"));
        rel = p == null ? new double[0] : p;
    }

    public Object clone() {
        LxAbstractGeneralPath c = (LxAbstractGeneralPath) super.clone();
        c.rel = rel.clone();
        return c;
    }
}
