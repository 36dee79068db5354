package no.dravivio.client.gui.text;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A document of a whole number followed by its unit, e.g. "15 min": only digits (and a minus
 * sign first when allowed) can be typed, the unit follows the number by itself and cannot be
 * edited.
 */
public class UnitMaskDocument extends PlainDocument
{
    private final String suffix;
    private final JTextField field;
    private boolean allowNegative = false;

    public UnitMaskDocument(String unit, JTextField field)
    {
        this.suffix = (unit != null && unit.length() > 0) ? " " + unit : "";
        this.field = field;
    }

    public void setAllowNegative(boolean allow)
    {
        allowNegative = allow;
    }

    private int numberLength()
    {
        int len = getLength();
        if (suffix.length() > 0 && len >= suffix.length())
        {
            try
            {
                if (getText(len - suffix.length(), suffix.length()).equals(suffix))
                {
                    return len - suffix.length();
                }
            }
            catch (BadLocationException e)
            {
                return len;
            }
        }
        return len;
    }

    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
    {
        if (str == null)
        {
            return;
        }
        int numLen = numberLength();
        offs = Math.min(offs, numLen);
        String number = getText(0, numLen);
        StringBuffer accepted = new StringBuffer();
        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            int pos = offs + accepted.length();
            if (Character.isDigit(c)
                || (allowNegative && c == '-' && pos == 0 && number.indexOf('-') == -1))
            {
                accepted.append(c);
            }
        }
        if (accepted.length() == 0)
        {
            return;
        }
        super.insertString(offs, accepted.toString(), a);
        if (suffix.length() > 0 && numberLength() == getLength())
        {
            super.insertString(getLength(), suffix, null);
            if (field != null && field.getCaretPosition() > numberLength())
            {
                field.setCaretPosition(numberLength());
            }
        }
    }

    public void remove(int offs, int len) throws BadLocationException
    {
        int numLen = numberLength();
        if (offs >= numLen)
        {
            return;
        }
        len = Math.min(len, numLen - offs);
        super.remove(offs, len);
        if (numberLength() == 0 && getLength() > 0)
        {
            super.remove(0, getLength());
        }
    }

    /**
     * The text with or without its unit.
     */
    public String getText(boolean withUnit)
    {
        try
        {
            return withUnit ? getText(0, getLength()) : getText(0, numberLength());
        }
        catch (BadLocationException e)
        {
            return "";
        }
    }
}
