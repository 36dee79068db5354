package no.dravivio.client.gui.map;

import java.awt.Color;
import java.awt.Font;

/**
 * A map component showing a text whose font, color and alignment the designer can set.
 */
public interface ITextContainer {
    String getText();

    void setText(String text);

    Font getFont();

    void setFont(Font font);

    void setTextColor(Color color);

    void setAlignment(int alignment);
}
