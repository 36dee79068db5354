package no.dravivio.client.gui;

/**
 * A heading followed by a separating line, e.g. above a group of fields.
 */
public class AxxLabelSeparator extends AxxGroupLabel
{
    public AxxLabelSeparator(String text)
    {
        super(text);
    }
}
