package no.dravivio.client.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.border.AbstractBorder;

/**
 * The border of an entry area: a thin shadowed frame with a little room inside.
 */
public class EntryBorder extends AbstractBorder
{
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        g.setColor(SystemColor.controlShadow);
        g.drawRect(x, y, width - 1, height - 1);
    }

    public Insets getBorderInsets(Component c)
    {
        return new Insets(3, 3, 3, 3);
    }

    public Insets getBorderInsets(Component c, Insets insets)
    {
        insets.set(3, 3, 3, 3);
        return insets;
    }
}
