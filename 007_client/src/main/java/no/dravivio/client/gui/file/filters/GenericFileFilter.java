package no.dravivio.client.gui.file.filters;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter of some extensions (without the dot, compared ignoring case), e.g.
 * ({"jpg", "jpeg"}, "JPG Image (*.jpg, *.jpeg)"); folders pass.
 */
public class GenericFileFilter extends FileFilter implements java.io.FileFilter
{
    private final String[] extensions;
    private final String description;

    public GenericFileFilter(String[] extensions, String description)
    {
        this.extensions = extensions != null ? extensions : new String[0];
        this.description = description;
    }

    public boolean accept(File f)
    {
        if (f == null)
        {
            return false;
        }
        if (f.isDirectory())
        {
            return true;
        }
        String name = f.getName().toLowerCase();
        for (int i = 0; i < extensions.length; i++)
        {
            if (name.endsWith("." + extensions[i].toLowerCase()))
            {
                return true;
            }
        }
        return false;
    }

    public String getDescription()
    {
        return description;
    }

    public String[] getExtensions()
    {
        return extensions;
    }
}
