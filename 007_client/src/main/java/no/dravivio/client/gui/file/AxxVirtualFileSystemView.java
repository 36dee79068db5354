/*
 * Presents an in-memory tree of AxxVirtualFolder and AxxVirtualFile objects to a Swing file
 * chooser by overriding the FileSystemView lookups. For a virtual object, parent, children and
 * display name come from its own links and name. Any other File falls back to the default platform
 * behaviour. The list of registered roots supplies the roots, the home directory and the default
 * directory.
 */
package no.dravivio.client.gui.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

/**
 * AxxVirtualFileSystemView represents a Swing filesystem view, and is used here to represent a virtual
 * filesystem, and exposes it accordingly to the JFileChooser.
 */
public class AxxVirtualFileSystemView extends FileSystemView {

    protected ArrayList roots;

    public AxxVirtualFileSystemView() { roots = new ArrayList(); }

    public void addRootFolder(File f) { roots.add(f); }

    public Boolean isTraversable(File f) { return f.isDirectory(); }

    public File getParentDirectory(File dir) {
        if (dir instanceof AxxVirtualFile) {
            return ((AxxVirtualFile) dir).getContainingFolder();
        } else {
            return super.getParentDirectory(dir);
        }
    }

    public File[] getFiles(File dir, boolean useFileHiding) {
        if (dir instanceof AxxVirtualFolder) {
            return ((AxxVirtualFolder) dir).getChildren();
        } else {
            return super.getFiles(dir, useFileHiding);
        }
    }

    /**
     * Both the default and the home directory are the first registered root, so addRootFolder must
     * be called before the chooser asks for them. With no roots, get(0) throws
     * IndexOutOfBoundsException.
     */
    public File getDefaultDirectory() { return (File) roots.get(0); }

    public File getHomeDirectory() {
        return (File) roots.get(0);
    }

    public boolean isFileSystemRoot(File dir) { return roots.contains(dir); }

    public String getSystemDisplayName(File f) {
        if (f instanceof AxxVirtualFile || f instanceof AxxVirtualFolder) {
            return f.getName();
        } else {
            return super.getSystemDisplayName(f);
        }
    }

    public File[] getRoots() { return (File[]) roots.toArray(new File[0]); }

    public Icon getSystemIcon(File f) {
        // Any directory, virtual or real, gets the look-and-feel folder icon, and everything else
        // gets the plain file icon.
        if (f instanceof AxxVirtualFolder || f.isDirectory())
            return UIManager.getIcon("FileView.directoryIcon");
        else
            return UIManager.getIcon("FileView.fileIcon");
    }

    public File createNewFolder(File containingDir) throws IOException {
        return null;
    }
}
