/*
 * Offers a date-time picker and an add button as a source of filter values. Pressing the button
 * passes the picked date to the registered callback.
 */
package no.dravivio.client.gui.filter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import no.dravivio.client.gui.DateTimePanel;
import no.dravivio.common.Env;
import no.dravivio.common.ICallback;

public class PossibleValuesCalendar extends JPanel implements IPossibleValueUI {

    DateTimePanel calendar;
    JButton addButton;

    protected ICallback callback;

    public PossibleValuesCalendar() {
        calendar = new DateTimePanel(false);
        addButton = new JButton("Add date/time");

        setLayout(new BorderLayout(5, 5));
        add(calendar, BorderLayout.CENTER);
        add(addButton, BorderLayout.SOUTH);

        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // Clicks made before setSelectionCallback do nothing, because the callback is
                // still null.
                if (callback != null)
                    callback.call(calendar.getDate());
            }
        });
    }

    public void setSelectionCallback(final ICallback callback) {
        this.callback = callback;
        // The same callback goes to the calendar too, so a double click there selects a value
        // without using the button.
        calendar.setDoubleClickListener(callback);
    }

    public JComponent getPossibleValueUI() {
        return this;
    }

    public void init(final Env config) {}
}
