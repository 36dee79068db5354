package no.dravivio.client.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import no.dravivio.common.ICallback;

/**
 * A month calendar for picking a date, with the time of day as well when asked for. Picking a
 * day tells the action listeners; a double click also calls the double-click callback. Without
 * the time field the time of day of the date set is kept.
 */
public class DateTimePanel extends JPanel
{
    private final Calendar calendar = Calendar.getInstance();
    private final JLabel month = new JLabel("", SwingConstants.CENTER);
    private final JPanel days = new JPanel(new GridLayout(0, 7));
    private JSpinner time;
    private ICallback doubleClickListener;

    public DateTimePanel(boolean showTime)
    {
        super(new BorderLayout());
        JButton prev = new JButton("<");
        JButton next = new JButton(">");
        prev.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                calendar.add(Calendar.MONTH, -1);
                build();
            }
        });
        next.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                calendar.add(Calendar.MONTH, 1);
                build();
            }
        });
        JPanel head = new JPanel(new BorderLayout());
        head.add(prev, BorderLayout.WEST);
        head.add(month, BorderLayout.CENTER);
        head.add(next, BorderLayout.EAST);
        add(head, BorderLayout.NORTH);
        add(days, BorderLayout.CENTER);
        if (showTime)
        {
            time = new JSpinner(new SpinnerDateModel());
            time.setEditor(new JSpinner.DateEditor(time, "HH:mm:ss"));
            time.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent e)
                {
                    Calendar t = Calendar.getInstance();
                    t.setTime((Date) time.getValue());
                    calendar.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
                    calendar.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
                    calendar.set(Calendar.SECOND, t.get(Calendar.SECOND));
                }
            });
            add(time, BorderLayout.SOUTH);
        }
        build();
    }

    private void build()
    {
        month.setText(new SimpleDateFormat("MMMM yyyy").format(calendar.getTime()));
        days.removeAll();
        String[] names = new DateFormatSymbols().getShortWeekdays();
        int firstDay = calendar.getFirstDayOfWeek();
        for (int i = 0; i < 7; i++)
        {
            days.add(new JLabel(names[(firstDay - 1 + i) % 7 + 1], SwingConstants.CENTER));
        }
        Calendar c = (Calendar) calendar.clone();
        c.set(Calendar.DAY_OF_MONTH, 1);
        int blanks = (c.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7;
        for (int i = 0; i < blanks; i++)
        {
            days.add(new JLabel());
        }
        int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= max; d++)
        {
            final int day = d;
            JButton b = new JButton(String.valueOf(d));
            b.setMargin(new java.awt.Insets(1, 1, 1, 1));
            if (d == calendar.get(Calendar.DAY_OF_MONTH))
            {
                b.setForeground(Color.blue);
            }
            b.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    build();
                    fireActionPerformed();
                }
            });
            b.addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent e)
                {
                    if (e.getClickCount() == 2 && doubleClickListener != null)
                    {
                        doubleClickListener.call(getDate());
                    }
                }
            });
            days.add(b);
        }
        days.revalidate();
        days.repaint();
    }

    public Date getDate()
    {
        return calendar.getTime();
    }

    /**
     * Shows the date; null shows today.
     */
    public void setDate(Date date)
    {
        calendar.setTime(date != null ? date : new Date());
        if (time != null)
        {
            time.setValue(calendar.getTime());
        }
        build();
    }

    public void setDoubleClickListener(ICallback listener)
    {
        doubleClickListener = listener;
    }

    public void addActionListener(ActionListener l)
    {
        listenerList.add(ActionListener.class, l);
    }

    public void removeActionListener(ActionListener l)
    {
        listenerList.remove(ActionListener.class, l);
    }

    private void fireActionPerformed()
    {
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "date");
        ActionListener[] list = listenerList.getListeners(ActionListener.class);
        for (int i = 0; i < list.length; i++)
        {
            list[i].actionPerformed(e);
        }
    }
}
