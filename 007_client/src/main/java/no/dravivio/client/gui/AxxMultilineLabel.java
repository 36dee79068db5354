package no.dravivio.client.gui;

import javax.swing.JLabel;

/**
 * A label showing its text over several lines, wrapped to its width.
 */
public class AxxMultilineLabel extends JLabel
{
    public void updateUI()
    {
        setUI(new AxxMultilineLabelUI(true));
    }
}
