package no.dravivio.client.gui;

import javax.swing.JRadioButton;

/**
 * A radio button whose text may be a translation key.
 */
public class AxxRadioButton extends JRadioButton
{
    public AxxRadioButton(String text)
    {
        super(AxxLabel.translate(text));
        setOpaque(false);
    }
}
