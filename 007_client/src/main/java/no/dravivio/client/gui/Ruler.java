package no.dravivio.client.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;

/**
 * Ruler shown as header of a scroll pane over a component: ticks every given number of pixels
 * (longer every fifth, numbered every tenth), horizontal (0) or vertical (1), and optionally a
 * marker at the mouse position over the component.
 */
public class Ruler extends JComponent
{
    private static final int SIZE = 18;

    private final int orientation;
    private final int increment;
    private boolean paintMarker = true;
    private int marker = -1;

    public Ruler(Component target, int orientation, int increment)
    {
        this.orientation = orientation;
        this.increment = Math.max(2, increment);
        target.addMouseMotionListener(new MouseMotionAdapter()
        {
            public void mouseMoved(MouseEvent e)
            {
                marker = Ruler.this.orientation == 0 ? e.getX() : e.getY();
                if (paintMarker)
                {
                    repaint();
                }
            }
        });
    }

    public void setPaintMarker(boolean paint)
    {
        paintMarker = paint;
        repaint();
    }

    public Dimension getPreferredSize()
    {
        return orientation == 0 ? new Dimension(10, SIZE) : new Dimension(SIZE, 10);
    }

    protected void paintComponent(Graphics g)
    {
        g.setColor(SystemColor.control);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(SystemColor.controlText);
        int length = orientation == 0 ? getWidth() : getHeight();
        for (int p = 0, i = 0; p < length; p += increment, i++)
        {
            int tick = (i % 10 == 0) ? SIZE / 2 : ((i % 5 == 0) ? SIZE / 3 : SIZE / 5);
            if (orientation == 0)
            {
                g.drawLine(p, SIZE - 1, p, SIZE - 1 - tick);
                if (i % 10 == 0)
                {
                    g.drawString(String.valueOf(p), p + 2, 10);
                }
            }
            else
            {
                g.drawLine(SIZE - 1, p, SIZE - 1 - tick, p);
                if (i % 10 == 0)
                {
                    g.drawString(String.valueOf(p), 1, p + 10);
                }
            }
        }
        if (paintMarker && marker >= 0)
        {
            g.setColor(SystemColor.textHighlight);
            if (orientation == 0)
            {
                g.drawLine(marker, 0, marker, SIZE);
            }
            else
            {
                g.drawLine(0, marker, SIZE, marker);
            }
        }
    }
}
