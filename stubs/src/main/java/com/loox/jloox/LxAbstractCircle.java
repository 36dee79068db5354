/*
 * Stand-in for com.loox.jloox.LxAbstractCircle of the JLoox graphics library (not served by any registry):
 * an ellipse or an arc of one.
 */
package com.loox.jloox;

import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.Map;

import javax.swing.AbstractAction;

/**
 * An ellipse filling its bounds, or (with an extent below 360 degrees) a pie-shaped arc of it.
 * Its action "polygonize-circle" replaces it by a polygon of {@link #POLYGON_POINTS} points.
 */
public abstract class LxAbstractCircle extends LxElement {
    public static final int POLYGON_POINTS = 24;

    private double startAngle = 0;
    private double extent = 360;

    public LxAbstractCircle() {
        this(null, null);
    }

    public LxAbstractCircle(LxContainer container) {
        this(container, null);
    }

    public LxAbstractCircle(LxContainer container, Rectangle2D r) {
        super(container, r);
        initActions();
    }

    protected void initActions() {
        putAction("polygonize-circle", new AbstractAction("polygonize-circle") {
            public void actionPerformed(ActionEvent e) {
                double[] pts = new double[POLYGON_POINTS * 2];
                double cx = x + width / 2, cy = y + height / 2;
                for (int i = 0; i < POLYGON_POINTS; i++) {
                    double a = Math.toRadians(startAngle + extent * i / POLYGON_POINTS);
                    pts[2 * i] = cx + Math.cos(a) * width / 2;
                    pts[2 * i + 1] = cy - Math.sin(a) * height / 2;
                }
                LxPolygon.replace(LxAbstractCircle.this, pts);
            }
        });
    }

    public static void createInteractively(Class<?> elementClass, LxAbstractView view) {
        view.startInteractiveCreation(elementClass, LxAbstractView.CREATE_DRAG);
    }

    /** Start angle in degrees, counter-clockwise from 3 o'clock. */
    public double getStartAngle() {
        return startAngle;
    }

    public void setStartAngle(double angle) {
        startAngle = angle;
        fireVisualChanged();
    }

    /** Angular extent in degrees; 360 for a whole ellipse. */
    public double getExtent() {
        return extent;
    }

    public void setExtent(double extent) {
        this.extent = extent;
        fireVisualChanged();
    }

    public Shape getShape() {
        if (extent >= 360) {
            return new Ellipse2D.Double(x, y, width, height);
        }
        return new Arc2D.Double(x, y, width, height, startAngle, extent, Arc2D.PIE);
    }

    protected void writeAttributes(Map<String, String> a) {
        super.writeAttributes(a);
        if (extent < 360 || startAngle != 0) {
            a.put("arc", LxText.numbers(new double[] {startAngle, extent}));
        }
    }

    protected void readAttributes(Map<String, String> a) {
        super.readAttributes(a);
        double[] arc = LxText.numbers(a.get("arc"));
        startAngle = arc != null ? arc[0] : 0;
        extent = arc != null ? arc[1] : 360;
    }
}
