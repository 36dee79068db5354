package no.dravivio.client.gui;

/**
 * Text that a find/replace dialog searches. The methods return the number of matches handled.
 */
public interface ISearchable
{
    int search(String text, boolean forward, boolean matchCase, boolean wholeWord);

    int replace(String text, String replacement, boolean forward, boolean matchCase, boolean wholeWord);

    int replaceAll(String text, String replacement, boolean matchCase, boolean wholeWord);
}
