package no.dravivio.client.gui;

import javax.swing.JComboBox;

/**
 * A combo box choosing among objects (see {@link AxxMOIDEnumComboBoxModel}).
 */
public class AxxMOIDComboBox extends JComboBox
{
    public AxxMOIDComboBox(AxxMOIDEnumComboBoxModel model)
    {
        super(model);
    }
}
