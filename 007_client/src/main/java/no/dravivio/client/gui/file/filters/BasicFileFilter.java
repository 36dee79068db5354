package no.dravivio.client.gui.file.filters;

/**
 * A file chooser filter of one extension, e.g. ("Map Documents", "map"); folders pass.
 */
public class BasicFileFilter extends GenericFileFilter
{
    public BasicFileFilter(String description, String extension)
    {
        super(new String[] { extension }, description);
    }

    public String getExtension()
    {
        return getExtensions()[0];
    }
}
