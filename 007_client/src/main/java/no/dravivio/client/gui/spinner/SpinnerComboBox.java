package no.dravivio.client.gui.spinner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A number field with up and down arrows for stepping through a range, shaped like a combo box.
 * The action listeners are told when the number changes.
 */
public class SpinnerComboBox extends JPanel
{
    private final AxxSpinner spinner = new AxxSpinner();

    public SpinnerComboBox()
    {
        super(new BorderLayout());
        add(spinner, BorderLayout.CENTER);
        spinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                ActionEvent a = new ActionEvent(SpinnerComboBox.this, ActionEvent.ACTION_PERFORMED, "value");
                ActionListener[] list = listenerList.getListeners(ActionListener.class);
                for (int i = 0; i < list.length; i++)
                {
                    list[i].actionPerformed(a);
                }
            }
        });
    }

    public AxxSpinner getSpinner()
    {
        return spinner;
    }

    public Number getValue()
    {
        return (Number) spinner.getValue();
    }

    /**
     * Sets the number, its range and its step; a number outside the range is kept as it is.
     */
    public void setValues(Number value, Comparable min, Comparable max, Number step)
    {
        spinner.setModel(new AxxSpinnerNumberOutOfRangeModel(value, min, max, step));
        spinner.setHorizontalAlignment(spinner.getTextField().getHorizontalAlignment());
    }

    public void addActionListener(ActionListener l)
    {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l)
    {
        listenerList.remove(ActionListener.class, l);
    }

    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        spinner.setEnabled(enabled);
    }

    public void setForeground(Color fg)
    {
        super.setForeground(fg);
        if (spinner != null)
        {
            spinner.getTextField().setForeground(fg);
        }
    }
}
