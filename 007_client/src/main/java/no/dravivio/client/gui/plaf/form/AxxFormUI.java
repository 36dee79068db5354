package no.dravivio.client.gui.plaf.form;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;

import no.dravivio.client.gui.ApplicationManager;
import no.dravivio.client.gui.action.CommandManager;
import no.dravivio.client.gui.plaf.basic.BasicFormUI;
import no.dravivio.common.Logger;
import no.dravivio.common.lang.TranslationManager;

/**
 * The look of the forms of the form viewer: the title on a shaded band at the top and, when a
 * help command is set, a "Help" link at the right of the band that runs it.
 */
public class AxxFormUI extends BasicFormUI
{
    private static Logger log = Logger.getLogger(AxxFormUI.class);

    private static final Color BAND_TOP = new Color(0xe8, 0xee, 0xf7);
    private static final Color BAND_BOTTOM = Color.white;
    private static final Color TITLE_COLOR = new Color(0x1f, 0x3f, 0x7f);
    private static final Color LINK_COLOR = new Color(0x00, 0x33, 0xcc);

    private String help;
    private Rectangle helpBounds;

    private final MouseAdapter mouse = new MouseAdapter()
    {
        public void mouseClicked(MouseEvent e)
        {
            if (help != null && helpBounds != null && helpBounds.contains(e.getPoint()))
            {
                try
                {
                    CommandManager.getInstance().execute(help, ApplicationManager.getInstance());
                }
                catch (Exception ex)
                {
                    log.error("Unable to run the help command " + help, ex);
                }
            }
        }
    };

    private final MouseMotionAdapter motion = new MouseMotionAdapter()
    {
        public void mouseMoved(MouseEvent e)
        {
            if (component == null)
            {
                return;
            }
            boolean over = help != null && helpBounds != null && helpBounds.contains(e.getPoint());
            component.setCursor(over ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : null);
        }
    };

    public void installUI(JComponent c)
    {
        super.installUI(c);
        c.addMouseListener(mouse);
        c.addMouseMotionListener(motion);
    }

    public void uninstallUI(JComponent c)
    {
        c.removeMouseListener(mouse);
        c.removeMouseMotionListener(motion);
        super.uninstallUI(c);
    }

    /**
     * The command run by the help link (e.g. "Help.Show(topic:'x')"); null for no link.
     */
    public void setHelp(String help)
    {
        this.help = help != null && help.length() > 0 ? help : null;
        if (component != null)
        {
            component.repaint();
        }
    }

    public String getHelp()
    {
        return help;
    }

    protected void paintTitle(Graphics g, JComponent c)
    {
        Graphics2D g2 = (Graphics2D) g.create();
        try
        {
            int w = c.getWidth();
            if (title != null && title.length() > 0 || help != null)
            {
                g2.setPaint(new GradientPaint(0, 0, BAND_TOP, 0, TITLE_HEIGHT, BAND_BOTTOM));
                g2.fillRect(0, 0, w, TITLE_HEIGHT);
            }
            helpBounds = null;
            if (help != null)
            {
                String text = TranslationManager.getInstance().getString("$HELP");
                Font f = c.getFont() != null ? c.getFont() : new Font("Dialog", Font.PLAIN, 12);
                g2.setFont(f);
                FontMetrics fm = g2.getFontMetrics();
                int tw = fm.stringWidth(text);
                int x = w - tw - 8;
                int y = (TITLE_HEIGHT - fm.getHeight()) / 2 + fm.getAscent() + 2;
                g2.setColor(LINK_COLOR);
                g2.drawString(text, x, y);
                g2.drawLine(x, y + 1, x + tw, y + 1);
                helpBounds = new Rectangle(x - 2, 0, tw + 4, TITLE_HEIGHT);
            }
        }
        finally
        {
            g2.dispose();
        }
        super.paintTitle(g, c);
    }

    protected Color getTitleColor()
    {
        return TITLE_COLOR;
    }
}
