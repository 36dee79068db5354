package no.dravivio.client.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.SystemColor;

import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * Heading of a group of fields: bold text followed by a line to the right edge.
 */
public class AxxGroupLabel extends JLabel
{
    public AxxGroupLabel()
    {
        this("");
    }

    public AxxGroupLabel(String text)
    {
        super(AxxLabel.translate(text));
        setFont(getFont().deriveFont(Font.BOLD));
        setBorder(new EmptyBorder(4, 0, 4, 0));
    }

    public Dimension getMinimumSize()
    {
        return new Dimension(0, getPreferredSize().height);
    }

    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        int textEnd = getInsets().left + getFontMetrics(getFont()).stringWidth(getText() != null ? getText() : "")
                      + (getIcon() != null ? getIcon().getIconWidth() + getIconTextGap() : 0);
        int y = getHeight() / 2;
        if (textEnd + 6 < getWidth())
        {
            g.setColor(SystemColor.controlShadow);
            g.drawLine(textEnd + 6, y, getWidth() - 1, y);
            g.setColor(SystemColor.controlLtHighlight);
            g.drawLine(textEnd + 6, y + 1, getWidth() - 1, y + 1);
        }
    }
}
