/*
 * Stand-in for com.loox.jloox.LxAbstractRectangle of the JLoox graphics library (not served by any registry):
 * a rectangle, optionally with rounded corners.
 */
package com.loox.jloox;

import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Map;

import javax.swing.AbstractAction;

/**
 * A rectangle; with rounded corners of the given arc width and height. Its action
 * "polygonize-rectangle" replaces it by a polygon of its four corners.
 */
public abstract class LxAbstractRectangle extends LxElement {
    private double arcWidth, arcHeight;
    private boolean rounded;

    public LxAbstractRectangle() {
        this(null, null);
    }

    public LxAbstractRectangle(LxContainer container) {
        this(container, null);
    }

    public LxAbstractRectangle(LxContainer container, Rectangle2D r) {
        super(container, r);
        initActions();
    }

    protected void initActions() {
        putAction("polygonize-rectangle", new AbstractAction("polygonize-rectangle") {
            public void actionPerformed(ActionEvent e) {
                LxPolygon.replace(LxAbstractRectangle.this, new double[] {
                    x, y, x + width, y, x + width, y + height, x, y + height});
            }
        });
    }

    public static void createInteractively(Class<?> elementClass, LxAbstractView view) {
        view.startInteractiveCreation(elementClass, LxAbstractView.CREATE_DRAG);
    }

    public double getArcWidth() {
        return arcWidth;
    }

    public void setArcWidth(double w) {
        arcWidth = w;
        fireVisualChanged();
    }

    public double getArcHeight() {
        return arcHeight;
    }

    public void setArcHeight(double h) {
        arcHeight = h;
        fireVisualChanged();
    }

    public boolean isRounded() {
        return rounded;
    }

    public void setRounded(boolean rounded) {
        this.rounded = rounded;
        fireVisualChanged();
    }

    public Shape getShape() {
        if (rounded) {
            return new RoundRectangle2D.Double(x, y, width, height, arcWidth, arcHeight);
        }
        return new Rectangle2D.Double(x, y, width, height);
    }

    protected void writeAttributes(Map<String, String> a) {
        super.writeAttributes(a);
        if (rounded) {
            a.put("arc", LxText.numbers(new double[] {arcWidth, arcHeight}));
        }
    }

    protected void readAttributes(Map<String, String> a) {
        super.readAttributes(a);
        double[] arc = LxText.numbers(a.get("arc"));
        rounded = arc != null;
        if (arc != null) {
            arcWidth = arc[0];
            arcHeight = arc[1];
        }
    }
}
