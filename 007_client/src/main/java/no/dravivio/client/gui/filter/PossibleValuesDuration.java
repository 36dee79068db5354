package no.dravivio.client.gui.filter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import no.dravivio.common.Env;
import no.dravivio.common.ICallback;
import no.dravivio.mgt.notification.Duration;

/**
 * A picker of a duration in days, hours, minutes and seconds; Add passes it as a Duration.
 */
public class PossibleValuesDuration extends JPanel implements IPossibleValueUI {

    private static final long serialVersionUID = 1L;

    private JSpinner days = new JSpinner(new SpinnerNumberModel(0, 0, 9999, 1));
    private JSpinner hours = new JSpinner(new SpinnerNumberModel(0, 0, 23, 1));
    private JSpinner minutes = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
    private JSpinner seconds = new JSpinner(new SpinnerNumberModel(0, 0, 59, 1));
    private JButton addButton = new JButton("Add duration");
    private ICallback callback;

    public PossibleValuesDuration() {
        super(new GridBagLayout());
        String[] names = {"Days", "Hours", "Minutes", "Seconds"};
        JSpinner[] fields = {days, hours, minutes, seconds};
        for (int i = 0; i < names.length; i++) {
            add(new JLabel(names[i]), new GridBagConstraints(0, i, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
            add(fields[i], new GridBagConstraints(1, i, 1, 1, 1, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        }
        add(addButton, new GridBagConstraints(0, names.length, 2, 1, 0, 1, GridBagConstraints.NORTH,
                GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (callback != null) {
                    callback.call(getDuration());
                }
            }
        });
    }

    /**
     * The duration entered.
     */
    public Duration getDuration() {
        long s = ((Number) days.getValue()).longValue() * 86400L
                + ((Number) hours.getValue()).longValue() * 3600L
                + ((Number) minutes.getValue()).longValue() * 60L
                + ((Number) seconds.getValue()).longValue();
        return new Duration(s * 1000L);
    }

    public JComponent getPossibleValueUI() {
        return this;
    }

    public void setSelectionCallback(ICallback callback) {
        this.callback = callback;
    }

    public void init(Env config) {
    }
}
