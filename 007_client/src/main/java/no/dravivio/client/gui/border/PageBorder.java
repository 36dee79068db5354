package no.dravivio.client.gui.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * The border of a page laid on a grey background: a dark frame with a shadow to the right and
 * below.
 */
public class PageBorder extends AbstractBorder
{
    /** The background the page lies on. */
    public static final Color BACKGROUND = new Color(0x80, 0x80, 0x80);

    private static final int SHADOW = 3;

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        g.setColor(Color.black);
        g.drawRect(x, y, width - SHADOW - 1, height - SHADOW - 1);
        g.setColor(BACKGROUND.darker());
        g.fillRect(x + width - SHADOW, y + SHADOW, SHADOW, height - SHADOW);
        g.fillRect(x + SHADOW, y + height - SHADOW, width - SHADOW, SHADOW);
    }

    public Insets getBorderInsets(Component c)
    {
        return new Insets(1, 1, 1 + SHADOW, 1 + SHADOW);
    }

    public Insets getBorderInsets(Component c, Insets insets)
    {
        insets.set(1, 1, 1 + SHADOW, 1 + SHADOW);
        return insets;
    }
}
