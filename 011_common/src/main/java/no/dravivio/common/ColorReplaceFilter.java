package no.dravivio.common;

import java.awt.Color;
import java.awt.image.RGBImageFilter;

/**
 * Image filter that paints the pixels of one colour in another colour.
 */
public class ColorReplaceFilter extends RGBImageFilter {

    private final int from;
    private int to;

    /**
     * @param from the colour to replace
     */
    public ColorReplaceFilter(Color from) {
        this.from = from.getRGB() & 0xFFFFFF;
        this.to = from.getRGB();
        canFilterIndexColorModel = true;
    }

    /**
     * @param color the colour painted instead; its alpha is used as well
     */
    public void setColor(Color color) {
        this.to = color.getRGB();
    }

    public int filterRGB(int x, int y, int rgb) {
        if ((rgb & 0xFF000000) != 0 && (rgb & 0xFFFFFF) == from) {
            return to;
        }
        return rgb;
    }
}
