package no.dravivio.client.gui;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A label showing an icon and a text of several lines, wrapped to its width; the icon sits at
 * the top of the text or, with CENTER, in its middle.
 */
public class AxxMultilineLabel2 extends JLabel
{
    private int verticalIconAlignment = SwingConstants.TOP;

    public AxxMultilineLabel2()
    {
        this(null, null);
    }

    public AxxMultilineLabel2(String text)
    {
        this(null, text);
    }

    public AxxMultilineLabel2(ImageIcon icon, String text)
    {
        super(text, icon, SwingConstants.LEFT); // setText translates it
    }

    public void setText(String text)
    {
        super.setText(AxxLabel.translate(text));
    }

    public void updateUI()
    {
        setUI(new AxxMultilineLabelUI(true));
    }

    public int getVerticalIconAlignment()
    {
        return verticalIconAlignment;
    }

    public void setVerticalIconAlignment(int alignment)
    {
        verticalIconAlignment = alignment;
        repaint();
    }
}
