package no.dravivio.client.gui;

import java.awt.BorderLayout;
import java.util.Date;

import no.dravivio.common.ICallback;

/**
 * Dialog picking a date and time; OK hands the date to the callback.
 */
public class DateTimeDialog extends DialogWindow
{
    private final DateTimePanel panel = new DateTimePanel(true);
    private final ICallback callback;

    public DateTimeDialog(DesktopWindow parent, ICallback callback)
    {
        super(null, parent, true);
        this.callback = callback;
        setButtons(OK_CANCEL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());
        add(panel, BorderLayout.CENTER);
    }

    public void setDate(Date date)
    {
        panel.setDate(date);
    }

    public boolean apply()
    {
        callback.call(panel.getDate());
        return super.apply();
    }
}
