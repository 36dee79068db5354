/*
 * Stand-in for com.loox.jloox.LxElement of the JLoox graphics library (not served by any
 * registry): a shape with a fill paint and a line (color, thickness, dashes).
 */
package com.loox.jloox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.Map;

/**
 * A graphic element: a shape filled with a paint (none for null) and outlined with a line. The
 * points of a gradient paint are relative to the element's top-left corner.
 */
public abstract class LxElement extends LxComponent {
    private Paint paint;
    private Color lineColor = Color.black;
    private float lineThickness = 1f;
    private float[] lineDashes;

    public LxElement() {
    }

    public LxElement(LxContainer container) {
        super(container);
    }

    public LxElement(LxContainer container, Rectangle2D r) {
        super(container, r);
    }

    public Paint getPaint() {
        return paint;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
        fireVisualChanged();
    }

    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color color) {
        this.lineColor = color;
        fireVisualChanged();
    }

    public float getLineThickness() {
        return lineThickness;
    }

    public void setLineThickness(float thickness) {
        this.lineThickness = thickness;
        fireVisualChanged();
    }

    public float[] getLineDashes() {
        return lineDashes == null ? null : lineDashes.clone();
    }

    public void setLineDashes(float[] dashes) {
        this.lineDashes = dashes == null ? null : dashes.clone();
        fireVisualChanged();
    }

    /**
     * Sets one of the predefined dash styles of {@link Lx#getPredefinedDashes(int)}.
     */
    public void setLineDashes(int style) {
        setLineDashes(Lx.getPredefinedDashes(style));
    }

    /**
     * Gives the element the graph's current default line color, thickness, dashes and (when
     * the graph has one) default paint.
     */
    public void applyAttributesToSelection(LxGraph graph) {
        setLineColor(graph.getDefaultLineColor());
        setLineThickness(graph.getDefaultLineThickness());
        setLineDashes(graph.getDefaultDashes());
        if (graph.getDefaultPaint() != null) {
            setPaint(graph.getDefaultPaint());
        }
    }

    /**
     * Called when the user has created the element in a view: with the dragged rectangle (in
     * graph coordinates), the clicked points (null unless the creation mode collects points) and
     * the creation mode of {@link LxAbstractView}.
     */
    protected void createdInteractively(java.awt.geom.Rectangle2D r, double[] points, int mode) {
        setBounds(r);
    }

    /**
     * The outline of the element in its container's coordinates.
     */
    public abstract Shape getShape();

    /** True for elements that are lines only (never filled). */
    protected boolean isOpen() {
        return false;
    }

    protected Stroke getStroke() {
        if (lineDashes != null && lineDashes.length > 0) {
            return new BasicStroke(lineThickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, lineDashes, 0f);
        }
        return new BasicStroke(lineThickness);
    }

    public void paint(Graphics2D g) {
        Shape s = getShape();
        if (paint instanceof java.awt.GradientPaint && !isOpen()) {
            // gradient points are relative to the element's top-left corner
            Graphics2D g2 = (Graphics2D) g.create();
            g2.translate(getX(), getY());
            g2.setPaint(paint);
            g2.fill(java.awt.geom.AffineTransform.getTranslateInstance(-getX(), -getY()).createTransformedShape(s));
            g2.dispose();
        } else if (paint != null && !isOpen()) {
            g.setPaint(paint);
            g.fill(s);
        }
        if (lineColor != null && lineThickness > 0) {
            g.setColor(lineColor);
            g.setStroke(getStroke());
            g.draw(s);
        }
    }

    public boolean contains(double px, double py) {
        Shape s = getShape();
        if (!isOpen() && s.contains(px, py)) {
            return true;
        }
        // lines are hit within a few units of the stroke
        Shape outline = new BasicStroke(Math.max(lineThickness, 1f) + 4f).createStrokedShape(s);
        return outline.contains(px, py);
    }

    protected void writeAttributes(Map<String, String> a) {
        super.writeAttributes(a);
        a.put("paint", LxText.paint(paint));
        a.put("lineColor", LxText.color(lineColor));
        a.put("lineThickness", LxText.d(lineThickness));
        a.put("lineDashes", LxText.floats(lineDashes));
    }

    protected void readAttributes(Map<String, String> a) {
        super.readAttributes(a);
        paint = LxText.paint(a.get("paint"));
        lineColor = a.containsKey("lineColor") ? LxText.color(a.get("lineColor")) : Color.black;
        lineThickness = (float) LxText.num(a, "lineThickness", 1);
        lineDashes = LxText.floats(a.get("lineDashes"));
    }

    public Object clone() {
        LxElement e = (LxElement) super.clone();
        e.lineDashes = lineDashes == null ? null : lineDashes.clone();
        return e;
    }
}
