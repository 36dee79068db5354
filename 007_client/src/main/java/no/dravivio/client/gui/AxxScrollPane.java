package no.dravivio.client.gui;

import java.awt.Component;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * A scroll pane whose viewport can show a text over the view (see {@link AxxViewport}).
 */
public class AxxScrollPane extends JScrollPane
{
    public AxxScrollPane()
    {
        super();
    }

    public AxxScrollPane(Component view)
    {
        super(view);
    }

    /**
     * A bar of page tabs (AxxTabScrollBar) is always shown, so that its pages can be chosen while
     * the view fits.
     */
    public void setHorizontalScrollBar(JScrollBar bar)
    {
        super.setHorizontalScrollBar(bar);
        if (bar instanceof AxxTabScrollBar)
        {
            setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_ALWAYS);
        }
    }

    protected JViewport createViewport()
    {
        return new AxxViewport();
    }
}
