package no.dravivio.client.gui;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.plaf.basic.BasicArrowButton;

import no.dravivio.client.gui.addressing.Address;
import no.dravivio.client.gui.toolbar.ToolbarButton;
import no.dravivio.common.History;
import no.dravivio.common.HistoryEvent;

/**
 * A back or forward button with an arrow that lists the entries of a history in that direction;
 * choosing the n-th entry goes n steps (the last one through the button's action).
 */
public class AxxDropdownButton extends JPanel
{
    private final ToolbarButton button;
    private final JButton arrow = new BasicArrowButton(BasicArrowButton.SOUTH);
    private final Action action;
    private History history;
    private int max;
    private boolean back;

    public AxxDropdownButton(Action action)
    {
        super(new BorderLayout());
        this.action = action;
        setOpaque(false);
        button = new ToolbarButton(action);
        button.setShowLabel(false);
        add(button, BorderLayout.CENTER);
        add(arrow, BorderLayout.EAST);
        arrow.setFocusable(false);
        arrow.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                showHistory();
            }
        });
    }

    public void setBackHistory(History history, int max)
    {
        this.history = history;
        this.max = max;
        this.back = true;
    }

    public void setForwardHistory(History history, int max)
    {
        this.history = history;
        this.max = max;
        this.back = false;
    }

    public void setMargin(Insets insets)
    {
        button.setMargin(insets);
    }

    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        button.setEnabled(enabled);
        arrow.setEnabled(enabled);
    }

    private void showHistory()
    {
        if (history == null || !action.isEnabled())
        {
            return;
        }
        HistoryEvent[] events = back ? history.getBackArray(max) : history.getForwardArray(max);
        if (events.length == 0)
        {
            return;
        }
        JPopupMenu popup = new JPopupMenu();
        for (int i = 0; i < events.length; i++)
        {
            Object o = events[i].getObject();
            String label = (o instanceof Address && ((Address) o).getLabel() != null) ? ((Address) o).getLabel() : String.valueOf(o);
            JMenuItem item = new JMenuItem(label);
            final int steps = i + 1;
            item.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    go(steps);
                }
            });
            popup.add(item);
        }
        popup.show(this, 0, getHeight());
    }

    private void go(int steps)
    {
        if (back)
        {
            history.fastBackwards(steps - 1);
        }
        else
        {
            history.fastForward(steps - 1);
        }
        action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }
}
