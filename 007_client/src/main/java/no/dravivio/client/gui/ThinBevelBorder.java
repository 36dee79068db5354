package no.dravivio.client.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.border.AbstractBorder;
import javax.swing.border.BevelBorder;

/**
 * A one pixel bevel, raised or lowered (BevelBorder.RAISED or LOWERED, lowered by default), with
 * the given insets (one pixel each by default).
 */
public class ThinBevelBorder extends AbstractBorder
{
    private final int type;
    private final Insets insets;

    public ThinBevelBorder()
    {
        this(BevelBorder.LOWERED);
    }

    public ThinBevelBorder(int type)
    {
        this(type, new Insets(1, 1, 1, 1));
    }

    public ThinBevelBorder(int type, Insets insets)
    {
        this.type = type;
        this.insets = insets;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
    {
        boolean raised = type == BevelBorder.RAISED;
        g.setColor(raised ? SystemColor.controlLtHighlight : SystemColor.controlShadow);
        g.drawLine(x, y, x + width - 1, y);
        g.drawLine(x, y, x, y + height - 1);
        g.setColor(raised ? SystemColor.controlShadow : SystemColor.controlLtHighlight);
        g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
    }

    public Insets getBorderInsets(Component c)
    {
        return new Insets(insets.top, insets.left, insets.bottom, insets.right);
    }

    public Insets getBorderInsets(Component c, Insets i)
    {
        i.set(insets.top, insets.left, insets.bottom, insets.right);
        return i;
    }
}
