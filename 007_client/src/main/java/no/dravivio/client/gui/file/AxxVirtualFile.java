package no.dravivio.client.gui.file;

import java.io.File;

/**
 * A file of a virtual file system (see {@link AxxVirtualFileSystemView}): it exists only by its
 * name and knows the {@link AxxVirtualFolder} that holds it.
 */
public class AxxVirtualFile extends File
{
    private static final long serialVersionUID = 1L;

    private AxxVirtualFolder containingFolder;

    public AxxVirtualFile(String name)
    {
        super(name);
    }

    public AxxVirtualFolder getContainingFolder()
    {
        return containingFolder;
    }

    public void setContainingFolder(AxxVirtualFolder folder)
    {
        containingFolder = folder;
    }

    public boolean exists()
    {
        return true;
    }

    public boolean isDirectory()
    {
        return false;
    }

    public boolean isFile()
    {
        return !isDirectory();
    }

    public File getParentFile()
    {
        return containingFolder;
    }

    public boolean canRead()
    {
        return true;
    }
}
