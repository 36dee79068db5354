package no.dravivio.client.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import no.dravivio.common.lang.TranslationManager;

/**
 * Status bar of a window: a status text, an optional progress bar and named items ordered by
 * their position (0 to 100, 50 by default). The text is shown until replaced; a text set with
 * mode 2 is cleared after a few seconds. A progress of -2 shows an indeterminate progress bar,
 * 0 and 100 hide it.
 */
public class Statusbar extends JPanel implements IStatus
{
    private static final int DEFAULT_POS = 50;
    private static final int CLEAR_DELAY = 5000;

    private JLabel text = new JLabel(" ");
    private JProgressBar progress;
    private Map items = new HashMap();
    private Map positions = new HashMap();
    private ArrayList order = new ArrayList();
    private Timer clearTimer;

    public Statusbar(String name)
    {
        setName(name);
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBorder(new EmptyBorder(1, 1, 1, 1));
        text.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.LOWERED), new EmptyBorder(0, 3, 0, 3)));
        text.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
        text.setMinimumSize(new Dimension(20, 18));
        super.add(text);
        clearTimer = new Timer(CLEAR_DELAY, new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                text.setText(" ");
            }
        });
        clearTimer.setRepeats(false);
    }

    /**
     * A status bar in the given colors, e.g. of a branded dialog.
     */
    public Statusbar(String name, boolean opaque, Color background, Color foreground)
    {
        this(name);
        setOpaque(opaque);
        setBackground(background);
        setForeground(foreground);
        text.setForeground(foreground);
    }

    /**
     * Adds the progress bar right after the status text.
     */
    public void addProgressBar()
    {
        if (progress == null)
        {
            progress = new JProgressBar(0, 100);
            progress.setPreferredSize(new Dimension(100, 16));
            progress.setMaximumSize(new Dimension(100, Short.MAX_VALUE));
            progress.setVisible(false);
            super.add(progress, 1);
        }
    }

    public Component add(String id, Component comp)
    {
        add(id, comp, DEFAULT_POS);
        return comp;
    }

    /**
     * Adds a named item; items are ordered by position, e.g. 100 puts an item last.
     */
    public void add(String id, Component comp, int pos)
    {
        remove(id);
        int index = 0;
        while (index < order.size() && ((Integer) positions.get(order.get(index))).intValue() <= pos)
        {
            index++;
        }
        order.add(index, id);
        items.put(id, comp);
        positions.put(id, Integer.valueOf(pos));
        int offset = progress != null ? 2 : 1;
        super.add(comp, offset + index);
        revalidate();
    }

    private void remove(String id)
    {
        Component old = (Component) items.remove(id);
        if (old != null)
        {
            order.remove(id);
            positions.remove(id);
            super.remove(old);
        }
    }

    public Component getItem(String id)
    {
        return (Component) items.get(id);
    }

    /**
     * Takes over the items of another status bar (and its progress bar when this has none).
     */
    public void merge(Statusbar other)
    {
        if (other.progress != null)
        {
            addProgressBar();
        }
        ArrayList ids = new ArrayList(other.order);
        for (int i = 0; i < ids.size(); i++)
        {
            String id = (String) ids.get(i);
            Component comp = other.getItem(id);
            int pos = ((Integer) other.positions.get(id)).intValue();
            other.remove(id);
            add(id, comp, pos);
        }
    }

    public void setStatus(final Object id, final Object value)
    {
        runOnEdt(new Runnable()
        {
            public void run()
            {
                Component item = getItem(String.valueOf(id));
                if (item instanceof IStatus)
                {
                    ((IStatus) item).setStatusText(value != null ? value.toString() : null);
                }
                else if (item instanceof JLabel)
                {
                    if (value instanceof Icon)
                    {
                        ((JLabel) item).setIcon((Icon) value);
                    }
                    else
                    {
                        ((JLabel) item).setText(value != null ? value.toString() : "");
                    }
                }
                else if (item instanceof JProgressBar && value instanceof Number)
                {
                    ((JProgressBar) item).setValue(((Number) value).intValue());
                }
            }
        });
    }

    public void setStatusProgress(final int value)
    {
        runOnEdt(new Runnable()
        {
            public void run()
            {
                if (progress == null)
                {
                    return;
                }
                if (value == -2)
                {
                    progress.setIndeterminate(true);
                    progress.setVisible(true);
                }
                else
                {
                    progress.setIndeterminate(false);
                    progress.setValue(value);
                    progress.setVisible(value > 0 && value < 100);
                }
                revalidate();
            }
        });
    }

    public void setStatusText(String status)
    {
        setStatusText(status, 0);
    }

    public void setStatusText(final String status, final int mode)
    {
        runOnEdt(new Runnable()
        {
            public void run()
            {
                TranslationManager tm = TranslationManager.getInstance();
                String s = (status != null && tm != null) ? tm.getString(status) : status;
                text.setText(s == null || s.length() == 0 ? " " : s);
                if (mode == 2)
                {
                    clearTimer.restart();
                }
                else
                {
                    clearTimer.stop();
                }
            }
        });
    }

    private void runOnEdt(Runnable r)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            r.run();
        }
        else
        {
            SwingUtilities.invokeLater(r);
        }
    }
}
