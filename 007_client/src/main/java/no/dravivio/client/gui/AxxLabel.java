package no.dravivio.client.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

import no.dravivio.common.lang.TranslationManager;

/**
 * A label whose text may be a translation key ("$...").
 */
public class AxxLabel extends JLabel
{
    public AxxLabel()
    {
    }

    public AxxLabel(String text)
    {
        super(translate(text));
    }

    public AxxLabel(String text, Icon icon, int horizontalAlignment)
    {
        super(translate(text), icon, horizontalAlignment);
    }

    static String translate(String text)
    {
        TranslationManager tm = TranslationManager.getInstance();
        return (text != null && tm != null) ? tm.getString(text) : text;
    }
}
