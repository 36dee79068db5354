package no.dravivio.client.gui;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.JButton;

/**
 * The small close button of a title bar, painted as a cross.
 */
public class Close extends JButton
{
    public Close()
    {
        setPreferredSize(new Dimension(16, 16));
        setFocusable(false);
        setBorderPainted(false);
        setContentAreaFilled(false);
        setMargin(new Insets(0, 0, 0, 0));
        setToolTipText("Close");
    }

    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(getModel().isRollover() ? getForeground().darker() : getForeground());
        g2.setStroke(new BasicStroke(2));
        int s = Math.min(getWidth(), getHeight());
        int o = s / 4;
        int x = (getWidth() - s) / 2;
        int y = (getHeight() - s) / 2;
        g2.drawLine(x + o, y + o, x + s - o, y + s - o);
        g2.drawLine(x + s - o, y + o, x + o, y + s - o);
    }
}
