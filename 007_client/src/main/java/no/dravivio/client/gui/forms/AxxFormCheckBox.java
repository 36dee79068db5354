package no.dravivio.client.gui.forms;

import javax.swing.JCheckBox;

import no.dravivio.common.lang.TranslationManager;

/**
 * A check box with the look of the form pages: transparent, text given as text or translation
 * key.
 */
public class AxxFormCheckBox extends JCheckBox {

    private static final long serialVersionUID = 1L;

    public AxxFormCheckBox(String text) {
        super(TranslationManager.getInstance().getString(text));
        setOpaque(false);
    }
}
