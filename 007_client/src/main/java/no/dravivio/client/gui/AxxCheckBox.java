package no.dravivio.client.gui;

import javax.swing.JCheckBox;

/**
 * A check box whose text may be a translation key.
 */
public class AxxCheckBox extends JCheckBox
{
    public AxxCheckBox()
    {
        setOpaque(false);
    }

    public AxxCheckBox(String text)
    {
        super(AxxLabel.translate(text));
        setOpaque(false);
    }
}
