package no.dravivio.client.gui;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * A label of a status bar: text and icon in a lowered frame.
 */
public class StatusLabel extends JLabel
{
    public StatusLabel(String text, ImageIcon icon, int horizontalAlignment)
    {
        super(text, icon, horizontalAlignment);
        setOpaque(true);
        setBorder(new CompoundBorder(new BevelBorder(BevelBorder.LOWERED), new EmptyBorder(0, 2, 0, 2)));
    }
}
