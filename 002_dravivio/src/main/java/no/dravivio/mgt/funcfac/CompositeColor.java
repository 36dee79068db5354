package no.dravivio.mgt.funcfac;

import java.awt.Color;
import java.io.Serializable;

/**
 * A pair of colours: a background and the foreground to draw on it.
 */
public class CompositeColor implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Color background;
    private final Color foreground;

    public CompositeColor(Color background, Color foreground) {
        this.background = background;
        this.foreground = foreground;
    }

    public Color getBackgroundColor() {
        return background;
    }

    public Color getForegroundColor() {
        return foreground;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof CompositeColor)) {
            return false;
        }
        CompositeColor other = (CompositeColor) obj;
        return equal(background, other.background) && equal(foreground, other.foreground);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public int hashCode() {
        return (background == null ? 0 : background.hashCode()) * 31 + (foreground == null ? 0 : foreground.hashCode());
    }

    public String toString() {
        return "CompositeColor[" + background + ";" + foreground + "]";
    }
}
