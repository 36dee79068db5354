package no.dravivio.client.gui.renderers;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import no.dravivio.mgt.notification.Duration;

/**
 * Table renderer of notification durations, as "[d days ]hh:mm:ss".
 */
public class NotificationDurationRenderer extends DefaultTableCellRenderer
{
    public NotificationDurationRenderer()
    {
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    /**
     * "hh:mm:ss", preceded by the number of days when a day or more.
     */
    public static String format(Duration duration)
    {
        long seconds = duration.longValue() / 1000;
        long days = seconds / 86400;
        seconds %= 86400;
        String time = pad(seconds / 3600) + ":" + pad((seconds / 60) % 60) + ":" + pad(seconds % 60);
        return days > 0 ? days + (days == 1 ? " day " : " days ") + time : time;
    }

    private static String pad(long n)
    {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    protected void setValue(Object value)
    {
        setText(value instanceof Duration ? format((Duration) value) : (value != null ? value.toString() : ""));
    }
}
