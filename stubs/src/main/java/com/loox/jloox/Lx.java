/*
 * Stand-in for com.loox.jloox.Lx of the JLoox graphics library (not served by any registry):
 * constants and predefined line dashes.
 */
package com.loox.jloox;

/**
 * Common constants of the graphics classes.
 */
public final class Lx {
    /** Number of predefined dash styles; style 0 is a solid line. */
    public static final int DASH_STYLES = 7;

    private static final float[][] DASHES = {
        null,
        {2f, 2f},
        {4f, 4f},
        {8f, 4f},
        {8f, 4f, 2f, 4f},
        {12f, 6f},
        {12f, 4f, 2f, 4f, 2f, 4f},
    };

    private Lx() {
    }

    /**
     * The dash pattern of a predefined style (0 to 6); null for a solid line or an unknown style.
     */
    public static float[] getPredefinedDashes(int style) {
        if (style <= 0 || style >= DASHES.length) {
            return null;
        }
        return DASHES[style].clone();
    }

    /**
     * The predefined style with the given pattern, or -1 when the pattern is not predefined.
     */
    public static int getPredefinedDashStyle(float[] dashes) {
        if (dashes == null) {
            return 0;
        }
        for (int i = 1; i < DASHES.length; i++) {
            if (java.util.Arrays.equals(DASHES[i], dashes)) {
                return i;
            }
        }
        return -1;
    }
}
