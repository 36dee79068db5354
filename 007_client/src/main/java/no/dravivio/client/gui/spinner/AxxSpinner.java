package no.dravivio.client.gui.spinner;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;

/**
 * A spinner of numbers whose text field keeps its alignment when the model changes.
 */
public class AxxSpinner extends JSpinner
{
    private int alignment = JFormattedTextField.RIGHT;

    public AxxSpinner()
    {
        super(new AxxSpinnerNumberModel());
    }

    public JFormattedTextField getTextField()
    {
        return ((JSpinner.DefaultEditor) getEditor()).getTextField();
    }

    public void setHorizontalAlignment(int alignment)
    {
        this.alignment = alignment;
        getTextField().setHorizontalAlignment(alignment);
    }

    public void setModel(SpinnerModel model)
    {
        super.setModel(model);
        if (getEditor() instanceof JSpinner.DefaultEditor)
        {
            getTextField().setHorizontalAlignment(alignment);
        }
    }
}
