package no.dravivio.client.appl.dbbrowser.file;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import no.dravivio.common.DirectoryView;
import no.dravivio.common.ResourceDescriptor;

/**
 * A resource or directory of a database storage seen as a File, so a file chooser can browse
 * it. Its path is the resource URL (e.g. "map://folder/file.map"); directories list and find
 * their parents through the storage's {@link DirectoryView}. Nothing is read or written through
 * java.io: a DBbrowserFile cannot be opened as a local file.
 */
public class DBbrowserFile extends File {

    private static final long serialVersionUID = 1L;

    private final transient DirectoryView view;
    private final ResourceDescriptor descriptor;

    /**
     * @param view the directory view of the storage
     * @param descriptor the resource or directory
     */
    public DBbrowserFile(DirectoryView view, ResourceDescriptor descriptor) {
        super(descriptor.getURL().toExternalForm());
        this.view = view;
        this.descriptor = descriptor;
    }

    public ResourceDescriptor getResourceDescriptor() {
        return descriptor;
    }

    public DirectoryView getDirectoryView() {
        return view;
    }

    /**
     * Whether this is the storage's root directory.
     */
    public boolean isRoot() {
        try {
            return descriptor.equals(view.getRoot());
        }
        catch (RuntimeException e) {
            return false;
        }
    }

    public String getName() {
        String name = descriptor.getName();
        if (name == null || name.length() == 0) {
            // the root: the storage id
            return descriptor.getURL().getProtocol();
        }
        return name;
    }

    public String getPath() {
        return descriptor.getURL().toExternalForm();
    }

    public String getAbsolutePath() {
        return getPath();
    }

    public File getAbsoluteFile() {
        return this;
    }

    public String getCanonicalPath() {
        return getPath();
    }

    public File getCanonicalFile() {
        return this;
    }

    public boolean isAbsolute() {
        return true;
    }

    public String getParent() {
        File p = getParentFile();
        return (p != null) ? p.getPath() : null;
    }

    public File getParentFile() {
        try {
            ResourceDescriptor parent = view.getParentDirectory(descriptor);
            return (parent != null) ? new DBbrowserFile(view, parent) : null;
        }
        catch (RuntimeException e) {
            return null;
        }
    }

    public boolean exists() {
        return true;
    }

    public boolean isDirectory() {
        return descriptor.isDirectory();
    }

    public boolean isFile() {
        return !descriptor.isDirectory();
    }

    public boolean isHidden() {
        return false;
    }

    public boolean canRead() {
        return true;
    }

    public boolean canWrite() {
        return true;
    }

    public boolean canExecute() {
        return false;
    }

    public long lastModified() {
        return 0L;
    }

    public long length() {
        return 0L;
    }

    /**
     * The content of a directory, or null for a resource (or when it cannot be read).
     */
    public File[] listFiles() {
        if (!isDirectory()) {
            return null;
        }
        try {
            ResourceDescriptor[] res = view.getResources(descriptor);
            File[] files = new File[(res != null) ? res.length : 0];
            for (int i = 0; i < files.length; i++) {
                files[i] = new DBbrowserFile(view, res[i]);
            }
            return files;
        }
        catch (RuntimeException e) {
            return null;
        }
    }

    public File[] listFiles(FileFilter filter) {
        File[] all = listFiles();
        if (all == null || filter == null) {
            return all;
        }
        List l = new ArrayList();
        for (int i = 0; i < all.length; i++) {
            if (filter.accept(all[i])) {
                l.add(all[i]);
            }
        }
        return (File[]) l.toArray(new File[l.size()]);
    }

    public File[] listFiles(FilenameFilter filter) {
        File[] all = listFiles();
        if (all == null || filter == null) {
            return all;
        }
        List l = new ArrayList();
        for (int i = 0; i < all.length; i++) {
            if (filter.accept(this, all[i].getName())) {
                l.add(all[i]);
            }
        }
        return (File[]) l.toArray(new File[l.size()]);
    }

    public String[] list() {
        File[] all = listFiles();
        if (all == null) {
            return null;
        }
        String[] names = new String[all.length];
        for (int i = 0; i < all.length; i++) {
            names[i] = all[i].getName();
        }
        return names;
    }

    /**
     * Makes this directory in the storage (its parent must exist).
     */
    public boolean mkdir() {
        DBbrowserFile parent = (DBbrowserFile) getParentFile();
        if (parent == null) {
            return false;
        }
        try {
            view.createDirectory(parent.getResourceDescriptor(), getName());
            return true;
        }
        catch (RuntimeException e) {
            return false;
        }
    }

    public boolean delete() {
        try {
            view.deleteResource(descriptor);
            return true;
        }
        catch (RuntimeException e) {
            return false;
        }
    }

    public boolean renameTo(File dest) {
        try {
            view.renameResource(descriptor, dest.getName());
            return true;
        }
        catch (RuntimeException e) {
            return false;
        }
    }

    public URI toURI() {
        try {
            return descriptor.getURL().toURI();
        }
        catch (Exception e) {
            return super.toURI();
        }
    }

    public int compareTo(File other) {
        return getPath().compareTo(other.getPath());
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof DBbrowserFile)) {
            return false;
        }
        return descriptor.equals(((DBbrowserFile) obj).descriptor);
    }

    public int hashCode() {
        return descriptor.hashCode();
    }

    public String toString() {
        return getPath();
    }
}
