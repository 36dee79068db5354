/*
 * Stand-in for com.loox.jloox.LxAbstractParallelogram of the JLoox graphics library (not served by any registry):
 * a parallelogram given by three of its corners.
 */
package com.loox.jloox;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Map;

/**
 * A parallelogram given by three corners p0, p1, p2 (the fourth is p0 + p2 - p1). The corners
 * are kept relative to the bounds, so moving or resizing the bounds moves or scales the shape.
 * A locked angle keeps the shape's angles when it is resized interactively.
 */
public abstract class LxAbstractParallelogram extends LxElement {
    private double[] rel = {0, 0, 1, 0, 1, 1};
    private boolean angleLocked = false;

    public LxAbstractParallelogram() {
        this(null, (double[]) null);
    }

    public LxAbstractParallelogram(LxContainer container) {
        this(container, (double[]) null);
    }

    public LxAbstractParallelogram(Rectangle2D r) {
        this(null, (double[]) null);
        if (r != null) {
            createdInteractively(r, null, LxAbstractView.CREATE_DRAG);
        }
    }

    /**
     * @param points the corners x0, y0, x1, y1, x2, y2; may be null
     */
    public LxAbstractParallelogram(LxContainer container, double[] points) {
        super(container);
        if (points != null) {
            setPoints(points);
        }
    }

    public static void createInteractively(Class<?> elementClass, LxAbstractView view) {
        view.startInteractiveCreation(elementClass, LxAbstractView.CREATE_DRAG);
    }

    public static void createInteractivelyAsRectangle(Class<?> elementClass, LxAbstractView view) {
        view.startInteractiveCreation(elementClass, LxAbstractView.CREATE_DRAG_RECTANGLE);
    }

    public boolean isAngleLocked() {
        return angleLocked;
    }

    public void setAngleLocked(boolean locked) {
        angleLocked = locked;
    }

    /**
     * Sets the three corners (x0, y0, x1, y1, x2, y2 in the container's coordinates).
     */
    public void setPoints(double[] p) {
        double[] all = {p[0], p[1], p[2], p[3], p[4], p[5], p[0] + p[4] - p[2], p[1] + p[5] - p[3]};
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < 8; i += 2) {
            minX = Math.min(minX, all[i]);
            maxX = Math.max(maxX, all[i]);
            minY = Math.min(minY, all[i + 1]);
            maxY = Math.max(maxY, all[i + 1]);
        }
        double w = maxX - minX, h = maxY - minY;
        rel = new double[6];
        for (int i = 0; i < 6; i += 2) {
            rel[i] = w == 0 ? 0 : (p[i] - minX) / w;
            rel[i + 1] = h == 0 ? 0 : (p[i + 1] - minY) / h;
        }
        setBounds(minX, minY, w, h);
    }

    /** The three corners in the container's coordinates. */
    public double[] getPoints() {
        double[] p = new double[6];
        for (int i = 0; i < 6; i += 2) {
            p[i] = x + rel[i] * width;
            p[i + 1] = y + rel[i + 1] * height;
        }
        return p;
    }

    protected void createdInteractively(Rectangle2D r, double[] points, int mode) {
        if (mode == LxAbstractView.CREATE_DRAG_RECTANGLE) {
            setPoints(new double[] {r.getX(), r.getY(), r.getMaxX(), r.getY(), r.getMaxX(), r.getMaxY()});
        } else {
            double skew = r.getWidth() / 4;
            setPoints(new double[] {r.getX() + skew, r.getY(), r.getMaxX(), r.getY(), r.getMaxX() - skew, r.getMaxY()});
        }
    }

    public Shape getShape() {
        double[] p = getPoints();
        GeneralPath g = new GeneralPath();
        g.moveTo(p[0], p[1]);
        g.lineTo(p[2], p[3]);
        g.lineTo(p[4], p[5]);
        g.lineTo(p[0] + p[4] - p[2], p[1] + p[5] - p[3]);
        g.closePath();
        return g;
    }

    protected void writeAttributes(Map<String, String> a) {
        super.writeAttributes(a);
        a.put("corners", LxText.numbers(rel));
        if (angleLocked) {
            a.put("angleLocked", "true");
        }
    }

    protected void readAttributes(Map<String, String> a) {
        super.readAttributes(a);
        double[] p = LxText.numbers(a.get("corners"));
        if (p != null && p.length == 6) {
            rel = p;
        }
        angleLocked = LxText.bool(a, "angleLocked", false);
    }

    public Object clone() {
        LxAbstractParallelogram c = (LxAbstractParallelogram) super.clone();
        c.rel = rel.clone();
        return c;
    }
}
