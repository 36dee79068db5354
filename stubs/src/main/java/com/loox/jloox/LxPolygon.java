/*
 * Stand-in for com.loox.jloox.LxPolygon of the JLoox graphics library (not served by any registry):
 * a plain polygon, made when a rectangle or circle is polygonized.
 */
package com.loox.jloox;

/**
 * A closed path; the shape rectangles and circles are turned into by their polygonize actions.
 */
public class LxPolygon extends LxAbstractGeneralPath {
    public LxPolygon() {
        this(null);
    }

    public LxPolygon(LxContainer container) {
        super(container);
    }

    /**
     * Puts a polygon through the points in the place of the element (same container position,
     * name, layers, paint and line) and returns it.
     */
    static LxPolygon replace(LxElement old, double[] points) {
        LxPolygon p = new LxPolygon();
        p.setPoints(points);
        p.setName(old.getName());
        p.setLayers(old.getLayers());
        p.setPaint(old.getPaint());
        p.setLineColor(old.getLineColor());
        p.setLineThickness(old.getLineThickness());
        p.setLineDashes(old.getLineDashes());
        LxContainer c = old.getParent();
        if (c != null) {
            boolean selected = old.isSelected();
            int index = c.getComponentIndex(old);
            old.setSelected(false);
            c.remove(old);
            c.add(p, index);
            p.setSelected(selected);
        }
        return p;
    }
}
