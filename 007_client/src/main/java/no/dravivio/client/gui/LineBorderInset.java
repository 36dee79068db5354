package no.dravivio.client.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.border.LineBorder;

/**
 * A one pixel line border with insets of its own, e.g. to keep the text of an editor off the
 * line.
 */
public class LineBorderInset extends LineBorder
{
    private final Insets insets;

    public LineBorderInset(Insets insets)
    {
        this(SystemColor.controlShadow, insets);
    }

    public LineBorderInset(Color color, Insets insets)
    {
        super(color, 1);
        this.insets = insets;
    }

    public Insets getBorderInsets(Component c)
    {
        return new Insets(insets.top, insets.left, insets.bottom, insets.right);
    }

    public Insets getBorderInsets(Component c, Insets in)
    {
        in.set(insets.top, insets.left, insets.bottom, insets.right);
        return in;
    }
}
