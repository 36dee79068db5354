package no.dravivio.client.gui;

import javax.swing.JEditorPane;

/**
 * A pane showing HTML pages.
 */
public class AxxHtml extends JEditorPane
{
    public AxxHtml()
    {
        setContentType("text/html");
    }
}
