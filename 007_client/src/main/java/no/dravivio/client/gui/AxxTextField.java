package no.dravivio.client.gui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.JTextField;

/**
 * A text field that shows a grey hint (the empty text) while it is empty and not focused.
 */
public class AxxTextField extends JTextField
{
    private String emptyText;

    public AxxTextField()
    {
    }

    public void setEmptyText(String text)
    {
        emptyText = AxxLabel.translate(text);
        repaint();
    }

    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if (emptyText != null && getText().length() == 0 && !hasFocus())
        {
            Insets in = getInsets();
            Color c = g.getColor();
            g.setColor(SystemColor.textInactiveText);
            g.drawString(emptyText, in.left + 2, in.top + g.getFontMetrics().getAscent());
            g.setColor(c);
        }
    }

    /**
     * Tells the action listeners of the field, as pressing Enter does.
     */
    public void fireActionPerformed()
    {
        super.fireActionPerformed();
    }
}
