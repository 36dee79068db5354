package no.dravivio.client.gui;

import javax.swing.JProgressBar;

/**
 * A horizontal progress bar showing its percentage.
 */
public class AxxProgressBar extends JProgressBar
{
    public AxxProgressBar(int min, int max)
    {
        super(min, max);
        setStringPainted(true);
    }
}
