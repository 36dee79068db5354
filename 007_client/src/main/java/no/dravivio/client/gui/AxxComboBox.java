package no.dravivio.client.gui;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box of the client.
 */
public class AxxComboBox extends JComboBox
{
    public AxxComboBox(ComboBoxModel model)
    {
        super(model);
    }
}
