package no.dravivio.client.gui.radio;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;

import no.dravivio.client.gui.AxxParagraph;

/**
 * A paragraph chosen with a radio button left of it; clicking the title chooses it too.
 */
public class AxxParagraphRadioButton extends AxxParagraph
{
    private final JRadioButton radio = new JRadioButton();

    public AxxParagraphRadioButton()
    {
        radio.setOpaque(false);
        add(radio, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 2), 0, 0));
        titleLabel.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(java.awt.event.MouseEvent e)
            {
                if (isEnabled())
                {
                    radio.doClick();
                }
            }
        });
    }

    public JRadioButton getRadioButton()
    {
        return radio;
    }

    public void addActionListener(ActionListener l)
    {
        radio.addActionListener(l);
    }

    public void doClick()
    {
        radio.doClick();
    }

    public void setSelected(boolean selected)
    {
        radio.setSelected(selected);
    }

    public boolean isSelected()
    {
        return radio.isSelected();
    }

    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        radio.setEnabled(enabled);
    }
}
