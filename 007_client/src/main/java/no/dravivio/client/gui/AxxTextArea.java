package no.dravivio.client.gui;

import java.awt.Font;

import javax.swing.JTextArea;

/**
 * A read-only text area for output, in a fixed-width font.
 */
public class AxxTextArea extends JTextArea
{
    public AxxTextArea()
    {
        setEditable(false);
        setFont(new Font("Monospaced", Font.PLAIN, getFont().getSize()));
    }
}
