package no.dravivio.client.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A search form: a title, a description, labelled fields added with
 * {@link #add(String, Component)} and a Search button; pressing it tells the action listeners.
 */
public class AxxSearchPanel extends JPanel
{
    private final JPanel fields = new JPanel(new GridBagLayout());
    private final JButton search = new JButton(AxxLabel.translate("$SEARCH"));
    private int rows = 0;

    public AxxSearchPanel(String title, String description)
    {
        super.setLayout(new GridBagLayout());
        fields.setOpaque(false);
        super.addImpl(new AxxGroupLabel(title), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 2, 4), 0, 0), -1);
        super.addImpl(new AxxMultilineLabel2(description), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 4, 4), 0, 0), -1);
        super.addImpl(fields, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 4, 4, 4), 0, 0), -1);
        super.addImpl(search, new GridBagConstraints(0, 3, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 4, 4, 4), 0, 0), -1);
        search.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                fireSearchPressed(e);
            }
        });
    }

    /**
     * Adds a field with its label (a translation key or text).
     */
    public Component add(String label, Component field)
    {
        JLabel l = new JLabel(AxxLabel.translate(label));
        l.setLabelFor(field);
        fields.add(l, new GridBagConstraints(0, rows++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));
        fields.add(field, new GridBagConstraints(0, rows++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 0), 0, 0));
        l.setVisible(field.isVisible());
        return field;
    }

    public void setSearchEnabled(boolean enabled)
    {
        search.setEnabled(enabled);
    }

    public void addActionListener(ActionListener l)
    {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l)
    {
        listenerList.remove(ActionListener.class, l);
    }

    protected void fireSearchPressed(ActionEvent e)
    {
        ActionEvent event = e != null ? e : new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "search");
        ActionListener[] list = listenerList.getListeners(ActionListener.class);
        for (int i = 0; i < list.length; i++)
        {
            list[i].actionPerformed(event);
        }
    }
}
