package no.dravivio.client.gui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.EventListenerList;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A paragraph whose title is a link: clicking it explores the link, its popup menu also offers
 * to open it in a new window. Hyperlink listeners are told when the mouse enters and leaves the
 * title and when it is activated.
 */
public class AxxParagraphHyperlink extends AxxParagraph
{
    private final EventListenerList linkListeners = new EventListenerList();

    public AxxParagraphHyperlink()
    {
        titleLabel.setForeground(java.awt.Color.blue);
        titleLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        final JPopupMenu popup = new JPopupMenu();
        JMenuItem open = new JMenuItem(AxxLabel.translate("$OPEN"));
        open.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                explore();
            }
        });
        JMenuItem openNew = new JMenuItem(AxxLabel.translate("$OPEN_IN_NEW_WINDOW"));
        openNew.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                exploreInNewWindow();
            }
        });
        popup.add(open);
        popup.add(openNew);
        titleLabel.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                if (isEnabled() && e.getButton() == MouseEvent.BUTTON1)
                {
                    explore();
                }
            }

            public void mousePressed(MouseEvent e)
            {
                showPopup(e);
            }

            public void mouseReleased(MouseEvent e)
            {
                showPopup(e);
            }

            private void showPopup(MouseEvent e)
            {
                if (isEnabled() && e.isPopupTrigger())
                {
                    popup.show(titleLabel, e.getX(), e.getY());
                }
            }

            public void mouseEntered(MouseEvent e)
            {
                if (isEnabled())
                {
                    fireHyperlinkUpdate(new HyperlinkEvent(AxxParagraphHyperlink.this, HyperlinkEvent.EventType.ENTERED, null));
                }
            }

            public void mouseExited(MouseEvent e)
            {
                if (isEnabled())
                {
                    fireHyperlinkUpdate(new HyperlinkEvent(AxxParagraphHyperlink.this, HyperlinkEvent.EventType.EXITED, null));
                }
            }
        });
    }

    public void addHyperlinkListener(HyperlinkListener l)
    {
        linkListeners.add(HyperlinkListener.class, l);
    }

    public void removeHyperlinkListener(HyperlinkListener l)
    {
        linkListeners.remove(HyperlinkListener.class, l);
    }

    protected void fireHyperlinkUpdate(HyperlinkEvent e)
    {
        HyperlinkListener[] list = linkListeners.getListeners(HyperlinkListener.class);
        for (int i = 0; i < list.length; i++)
        {
            list[i].hyperlinkUpdate(e);
        }
    }

    /**
     * Follows the link: tells the listeners it was activated.
     */
    protected void explore()
    {
        fireHyperlinkUpdate(new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null));
    }

    /**
     * Follows the link in a new window; by default the same as {@link #explore()}.
     */
    protected void exploreInNewWindow()
    {
        explore();
    }

    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        titleLabel.setCursor(enabled ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : null);
    }
}
