package no.dravivio.client.gui.map;

import java.awt.Color;

/**
 * The drawing style the map designer gives new and restyled components: corner radius of
 * rectangles and line color.
 */
public class MapStyle {
    private double cornerStyle = 0.0;
    private Color lineColor = Color.black;

    /**
     * Takes the line color the graph currently gives new elements; returns this style.
     */
    public MapStyle getStyle(MapGraph graph) {
        if (graph.getDefaultLineColor() != null) {
            lineColor = graph.getDefaultLineColor();
        }
        return this;
    }

    public double getCornerStyle() {
        return cornerStyle;
    }

    public void setCornerStyle(double cornerStyle) {
        this.cornerStyle = cornerStyle;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color color) {
        lineColor = color;
    }
}
