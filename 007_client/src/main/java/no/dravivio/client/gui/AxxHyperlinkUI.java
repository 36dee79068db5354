package no.dravivio.client.gui;

import java.awt.Graphics;

import javax.swing.JLabel;

/**
 * Look of a hyperlink: a multi-line label whose lines are underlined while the link says so
 * (see {@link IUnderline}).
 */
public class AxxHyperlinkUI extends AxxMultilineLabelUI
{
    public AxxHyperlinkUI(boolean wordWrap)
    {
        super(wordWrap);
    }

    protected void paintLine(Graphics g, JLabel label, int x, int baseline, int width)
    {
        if (label instanceof IUnderline && ((IUnderline) label).isUnderlineOn())
        {
            g.drawLine(x, baseline + 1, x + width, baseline + 1);
        }
    }
}
