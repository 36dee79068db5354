package no.dravivio.client.gui.border;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * The thin frame around the tables and lists of forms.
 */
public class AxxFormBorder extends AbstractBorder
{
    public static final Color BORDER_COLOR = new Color(0x7f, 0x9d, 0xb9);

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        g.setColor(BORDER_COLOR);
        g.drawRect(x, y, width - 1, height - 1);
    }

    public Insets getBorderInsets(Component c)
    {
        return new Insets(1, 1, 1, 1);
    }

    public Insets getBorderInsets(Component c, Insets insets)
    {
        insets.set(1, 1, 1, 1);
        return insets;
    }
}
