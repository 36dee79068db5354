package no.dravivio.client.gui.map;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.geom.Dimension2D;

/**
 * Helpers for map graphics.
 */
public final class GraphUtil {
    /** Gradient presets: left to right, top to bottom, the two diagonals, and from the middle out. */
    public static final int HORIZONTAL = 0, VERTICAL = 1, DIAGONAL_DOWN = 2, DIAGONAL_UP = 3,
            HORIZONTAL_CENTER = 4, VERTICAL_CENTER = 5;

    public static final String[] PRESET_NAMES = {"Horizontal", "Vertical", "Diagonal down", "Diagonal up",
        "Horizontal from center", "Vertical from center"};

    private GraphUtil() {
    }

    /**
     * A gradient over a box of the given size (points relative to the box's top-left corner).
     * The "from center" presets run from the middle to one edge and are always cyclic.
     */
    public static GradientPaint getGradientPaint(int preset, Dimension2D size, Color color1, Color color2,
            boolean cyclic) {
        float w = (float) size.getWidth(), h = (float) size.getHeight();
        switch (preset) {
            case VERTICAL:
                return new GradientPaint(0, 0, color1, 0, h, color2, cyclic);
            case DIAGONAL_DOWN:
                return new GradientPaint(0, 0, color1, w, h, color2, cyclic);
            case DIAGONAL_UP:
                return new GradientPaint(0, h, color1, w, 0, color2, cyclic);
            case HORIZONTAL_CENTER:
                return new GradientPaint(w / 2, 0, color1, w, 0, color2, true);
            case VERTICAL_CENTER:
                return new GradientPaint(0, h / 2, color1, 0, h, color2, true);
            default:
                return new GradientPaint(0, 0, color1, w, 0, color2, cyclic);
        }
    }
}
