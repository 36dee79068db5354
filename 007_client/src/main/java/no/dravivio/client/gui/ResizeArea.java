package no.dravivio.client.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * The grip in the corner of a status bar: dragging it resizes the window.
 */
public class ResizeArea extends JComponent
{
    private static final int SIZE = 14;

    private final DesktopWindow window;
    private Point start;
    private Dimension startSize;

    public ResizeArea(DesktopWindow window)
    {
        this.window = window;
        setPreferredSize(new Dimension(SIZE, SIZE));
        setMaximumSize(new Dimension(SIZE, Short.MAX_VALUE));
        setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
        MouseAdapter mouse = new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                Window w = DesktopWindow.getRootWindow(ResizeArea.this.window.getUI());
                if (w != null)
                {
                    start = e.getPoint();
                    SwingUtilities.convertPointToScreen(start, ResizeArea.this);
                    startSize = w.getSize();
                }
            }

            public void mouseDragged(MouseEvent e)
            {
                Window w = DesktopWindow.getRootWindow(ResizeArea.this.window.getUI());
                if (w != null && start != null)
                {
                    Point p = e.getPoint();
                    SwingUtilities.convertPointToScreen(p, ResizeArea.this);
                    w.setSize(Math.max(100, startSize.width + p.x - start.x), Math.max(60, startSize.height + p.y - start.y));
                    w.validate();
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    protected void paintComponent(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();
        for (int i = 4; i < SIZE; i += 4)
        {
            g.setColor(SystemColor.controlLtHighlight);
            g.drawLine(w - i, h - 1, w - 1, h - i);
            g.setColor(SystemColor.controlShadow);
            g.drawLine(w - i + 1, h - 1, w - 1, h - i + 1);
        }
    }
}
