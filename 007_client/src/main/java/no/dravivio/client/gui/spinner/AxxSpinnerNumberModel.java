package no.dravivio.client.gui.spinner;

import java.text.ParseException;

import javax.swing.SpinnerNumberModel;

/**
 * A number spinner model that parses typed text into a number of its own kind (whole numbers
 * for integer values, else decimal ones).
 */
public class AxxSpinnerNumberModel extends SpinnerNumberModel
{
    public AxxSpinnerNumberModel()
    {
        super(Long.valueOf(0), null, null, Long.valueOf(1));
    }

    public AxxSpinnerNumberModel(Number value, Comparable min, Comparable max, Number step)
    {
        super(value, min, max, step);
    }

    /**
     * The number the text stands for.
     */
    public Object parseValue(String text) throws ParseException
    {
        String t = text.trim();
        try
        {
            if (getNumber() instanceof Double || getNumber() instanceof Float)
            {
                return Double.valueOf(t);
            }
            return Long.valueOf(t);
        }
        catch (NumberFormatException e)
        {
            throw new ParseException(text, 0);
        }
    }
}
