package no.dravivio.client.gui;

import javax.swing.JCheckBoxMenuItem;

import no.dravivio.common.lang.TranslationManager;

/**
 * A check box menu item whose text may be a translation key.
 */
public class AxxCheckBoxMenuItem extends JCheckBoxMenuItem
{
    public AxxCheckBoxMenuItem(String text, boolean selected)
    {
        super(TranslationManager.getInstance().getString(text), selected);
    }
}
