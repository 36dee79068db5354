package no.dravivio.client.gui;

import java.awt.Component;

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

    protected JViewport createViewport()
    {
        return new AxxViewport();
    }
}
