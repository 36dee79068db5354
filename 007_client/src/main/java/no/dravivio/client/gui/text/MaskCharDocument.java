package no.dravivio.client.gui.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text document accepting only certain characters, optionally up to a length. The characters
 * are given as a mask string, or as a class ({@link #NUMERIC} digits, {@link #ALPHANUMERIC}
 * letters and digits, {@link #HEX} hexadecimal digits) plus extra characters. An inverted mask
 * accepts everything but its characters. A minus sign first may be accepted for numbers, and a
 * list of names may be accepted besides what the mask allows.
 */
public class MaskCharDocument extends PlainDocument
{
    public static final int NUMERIC = 4;
    public static final int ALPHANUMERIC = 6;
    public static final int HEX = 7;

    private final int type;
    private final String mask;
    /** Longest text accepted; -1 for no limit. */
    protected int maxLength;
    private boolean inverted = false;
    private boolean whitespaceAccepted = false;
    private boolean negativeAccepted = false;
    private String[] acceptedStrings;

    public MaskCharDocument(String mask)
    {
        this(mask, -1);
    }

    public MaskCharDocument(String mask, int maxLength)
    {
        this.type = 0;
        this.mask = mask;
        this.maxLength = maxLength;
    }

    /**
     * Characters of the class only.
     */
    public MaskCharDocument(int type)
    {
        this(type, "", -1);
    }

    /**
     * Characters of the class, up to a length.
     */
    public MaskCharDocument(int type, int maxLength)
    {
        this(type, "", maxLength);
    }

    /**
     * Characters of the class and the extra characters.
     */
    public MaskCharDocument(int type, String extra)
    {
        this(type, extra, -1);
    }

    public MaskCharDocument(int type, String extra, int maxLength)
    {
        this.type = type;
        this.mask = extra != null ? extra : "";
        this.maxLength = maxLength;
    }

    public void setMaskInverted(boolean inverted)
    {
        this.inverted = inverted;
    }

    /**
     * Whether whitespace is accepted besides what the mask allows.
     */
    public void setWhitespaceAccepted(boolean accepted)
    {
        whitespaceAccepted = accepted;
    }

    public void setNegativeAccepted(boolean accepted)
    {
        negativeAccepted = accepted;
    }

    /**
     * Whole texts accepted besides what the mask allows, e.g. the names of special values.
     */
    public void setAcceptedStrings(String[] strings)
    {
        acceptedStrings = strings;
    }

    private boolean inClass(char c)
    {
        switch (type)
        {
            case NUMERIC:
                return Character.isDigit(c);
            case ALPHANUMERIC:
                return Character.isLetterOrDigit(c);
            case HEX:
                return Character.digit(c, 16) != -1;
            default:
                return false;
        }
    }

    private boolean accepted(char c, int pos)
    {
        if (negativeAccepted && c == '-' && pos == 0)
        {
            return true;
        }
        if (whitespaceAccepted && Character.isWhitespace(c))
        {
            return true;
        }
        boolean inMask = inClass(c) || mask.indexOf(c) != -1;
        return inverted ? !inMask : inMask;
    }

    private boolean isAcceptedString(String text)
    {
        if (acceptedStrings != null)
        {
            for (int i = 0; i < acceptedStrings.length; i++)
            {
                if (acceptedStrings[i].startsWith(text))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
    {
        if (str == null || str.length() == 0)
        {
            return;
        }
        String current = getText(0, getLength());
        String result = current.substring(0, offs) + str + current.substring(offs);
        if (isAcceptedString(result))
        {
            super.insertString(offs, str, a);
            return;
        }
        for (int i = 0; i < str.length(); i++)
        {
            if (!accepted(str.charAt(i), offs + i))
            {
                return;
            }
        }
        if (maxLength >= 0 && result.length() > maxLength)
        {
            return;
        }
        super.insertString(offs, str, a);
    }

    /**
     * Inserts text without the checks of the mask and length (for subclasses rebuilding the
     * text themselves).
     */
    protected void insertStringBypass(int offs, String str, AttributeSet a) throws BadLocationException
    {
        super.insertString(offs, str, a);
    }
}
