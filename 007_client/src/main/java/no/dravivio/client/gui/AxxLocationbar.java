package no.dravivio.client.gui;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import no.dravivio.client.gui.renderers.AddressRenderer;

/**
 * A toolbar showing the addresses visited, the current one selected.
 */
public class AxxLocationbar extends Toolbar
{
    private final JComboBox combo = new JComboBox(new HistoryComboBoxModel());

    public AxxLocationbar()
    {
        super("Location", "$LOCATION", false);
        setConstraints(new ToolbarConstraints(-1, 0));
        JPanel panel = new JPanel(new BorderLayout(4, 0));
        panel.setOpaque(false);
        panel.add(new JLabel(AxxLabel.translate("$ADDRESS")), BorderLayout.WEST);
        combo.setRenderer(new AddressRenderer());
        panel.add(combo, BorderLayout.CENTER);
        add(panel);
        setFillWidth(true);
        ((ToolbarLayout) getLayout()).setFillComponent(panel);
    }

    public JComboBox getComboBox()
    {
        return combo;
    }

    public Object getSelectedItem()
    {
        return combo.getSelectedItem();
    }
}
