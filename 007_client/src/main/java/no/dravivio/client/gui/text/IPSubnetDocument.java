package no.dravivio.client.gui.text;

import java.util.regex.Pattern;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A document of an IP address and its subnet mask, "a.b.c.d / m.m.m.m": digits, dots, spaces
 * and the slash can be typed; {@link #isValid()} tells whether the text is such an address pair.
 */
public class IPSubnetDocument extends PlainDocument
{
    private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
    private static final String IP = OCTET + "\\." + OCTET + "\\." + OCTET + "\\." + OCTET;
    private static final Pattern VALID = Pattern.compile(IP + "\\s*/\\s*(" + IP + "|3[0-2]|[12]?\\d)");

    /**
     * @param field the field the document is for
     */
    public IPSubnetDocument(JTextField field)
    {
    }

    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
    {
        if (str == null)
        {
            return;
        }
        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            if (!Character.isDigit(c) && c != '.' && c != '/' && c != ' ')
            {
                return;
            }
        }
        super.insertString(offs, str, a);
    }

    public boolean isValid()
    {
        try
        {
            return VALID.matcher(getText(0, getLength()).trim()).matches();
        }
        catch (BadLocationException e)
        {
            return false;
        }
    }
}
