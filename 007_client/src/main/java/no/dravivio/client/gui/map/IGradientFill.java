package no.dravivio.client.gui.map;

import java.awt.Color;

/**
 * A map component that can be filled with a gradient of one of the presets of
 * {@link GraphUtil#getGradientPaint}.
 */
public interface IGradientFill {
    void setGradientPaint(int preset, Color color1, Color color2, boolean cyclic);

    Color getColor1();

    Color getColor2();

    int getGradientPreset();

    boolean getCyclic();
}
