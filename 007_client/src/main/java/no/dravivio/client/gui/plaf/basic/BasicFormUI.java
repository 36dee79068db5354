package no.dravivio.client.gui.plaf.basic;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicPanelUI;

import no.dravivio.common.lang.TranslationManager;

/**
 * The plain look of a form container: a white background with the title of the form written
 * at the top.
 */
public class BasicFormUI extends BasicPanelUI
{
    /** Height of the title band. */
    public static final int TITLE_HEIGHT = 20;

    protected JComponent component;
    protected String title = "";

    public void installUI(JComponent c)
    {
        super.installUI(c);
        component = c;
        c.setBackground(Color.white);
        c.setOpaque(true);
    }

    public void uninstallUI(JComponent c)
    {
        super.uninstallUI(c);
        component = null;
    }

    /**
     * The title shown at the top of the form (a "$" key is translated); "" or null for none.
     */
    public void setTitle(String title)
    {
        this.title = title != null ? TranslationManager.getInstance().getString(title) : "";
        if (component != null)
        {
            component.repaint();
        }
    }

    public String getTitle()
    {
        return title;
    }

    public void paint(Graphics g, JComponent c)
    {
        super.paint(g, c);
        paintTitle(g, c);
    }

    /**
     * Writes the title at the top left.
     */
    protected void paintTitle(Graphics g, JComponent c)
    {
        if (title == null || title.length() == 0)
        {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try
        {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Font f = c.getFont() != null ? c.getFont().deriveFont(Font.BOLD) : new Font("Dialog", Font.BOLD, 12);
            g2.setFont(f);
            g2.setColor(getTitleColor());
            FontMetrics fm = g2.getFontMetrics();
            int y = (TITLE_HEIGHT - fm.getHeight()) / 2 + fm.getAscent() + 2;
            g2.drawString(title, 8, y);
        }
        finally
        {
            g2.dispose();
        }
    }

    protected Color getTitleColor()
    {
        return Color.darkGray;
    }
}
