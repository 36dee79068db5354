package no.dravivio.client.gui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.SystemColor;

import javax.swing.JViewport;

/**
 * A viewport that can show a text (e.g. "Please wait...") over its view, centred.
 */
public class AxxViewport extends JViewport
{
    /** The text shown while the view is being loaded. */
    public static final String WAITTEXT = "$PLEASE_WAIT";

    private String text;

    /**
     * Shows the text (a translation key or plain text) over the view; null or empty removes it.
     */
    public void setText(String text)
    {
        this.text = (text == null || text.length() == 0) ? null : AxxLabel.translate(text);
        repaint();
    }

    public void paint(Graphics g)
    {
        super.paint(g);
        if (text != null)
        {
            FontMetrics fm = g.getFontMetrics(getFont());
            int w = fm.stringWidth(text);
            int x = Math.max(2, (getWidth() - w) / 2);
            int y = Math.max(fm.getAscent() + 2, getHeight() / 2);
            Color c = g.getColor();
            g.setFont(getFont());
            g.setColor(SystemColor.textInactiveText);
            g.drawString(text, x, y);
            g.setColor(c);
        }
    }
}
