package no.dravivio.client.gui;

import java.awt.Dimension;

import javax.swing.JComponent;

/**
 * An empty component of a fixed preferred size, used as a gap in layouts and toolbars.
 */
public class AxxSpace extends JComponent
{
    public AxxSpace()
    {
        this(0, 0);
    }

    public AxxSpace(int width, int height)
    {
        Dimension d = new Dimension(width, height);
        setPreferredSize(d);
        setMinimumSize(d);
    }
}
