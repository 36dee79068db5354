/*
 * Stand-in for com.loox.jloox.LxHandle of the JLoox graphics library (not served by any registry):
 * a point of a component that links attach to.
 */
package com.loox.jloox;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A handle of a component: index 0 is its centre, 1 to 4 are the corners (top-left, top-right,
 * bottom-right, bottom-left) and 5 to 8 the middles of the sides (top, right, bottom, left).
 */
public class LxHandle implements java.io.Serializable {
    private final LxComponent component;
    private final int index;

    public LxHandle(LxComponent component, int index) {
        this.component = component;
        this.index = index;
    }

    public LxComponent getComponent() {
        return component;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The handle's point in graph coordinates.
     */
    public Point2D getLocation() {
        Rectangle2D r = component.getAbsoluteBounds();
        double x1 = r.getX(), y1 = r.getY(), x2 = r.getMaxX(), y2 = r.getMaxY();
        double cx = r.getCenterX(), cy = r.getCenterY();
        switch (index) {
            case 1: return new Point2D.Double(x1, y1);
            case 2: return new Point2D.Double(x2, y1);
            case 3: return new Point2D.Double(x2, y2);
            case 4: return new Point2D.Double(x1, y2);
            case 5: return new Point2D.Double(cx, y1);
            case 6: return new Point2D.Double(x2, cy);
            case 7: return new Point2D.Double(cx, y2);
            case 8: return new Point2D.Double(x1, cy);
            default: return new Point2D.Double(cx, cy);
        }
    }
}
