package no.dravivio.client.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A toolbar button with a strip of the chosen color under its icon; pressing it offers the
 * colors of an {@link AxxColorMenu}.
 */
public class AxxColorSelector extends AxxPopupButton
{
    private final AxxColorMenu menu;

    public AxxColorSelector(String label, ImageIcon icon)
    {
        super(label, icon, new AxxColorMenu());
        menu = (AxxColorMenu) getPopupMenu();
        menu.setColor(Color.black);
        menu.addPopupMenuListener(new PopupMenuListener()
        {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
                repaint();
            }

            public void popupMenuCanceled(PopupMenuEvent e)
            {
            }
        });
    }

    public Color getColor()
    {
        return menu.getColor();
    }

    public void setColor(Color color)
    {
        menu.setColor(color);
        repaint();
    }

    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        Color c = getColor();
        if (c != null && c.getAlpha() > 0)
        {
            g.setColor(c);
            g.fillRect(3, getHeight() - 5, getWidth() - 6, 3);
        }
    }
}
