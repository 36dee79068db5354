package no.dravivio.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A class implementing the <code>Bag</code> interface for a file below a "res" folder on the
 * class path. Its path is given as a path below "../res", as for archive entries.
 */
class FileBag implements Bag {

    private final File file;
    private final char separator = File.separatorChar;

    /**
     * @param file a file or folder below a "res" folder
     */
    public FileBag(File file) {
        this.file = file;
    }

    public URL getURL() {
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public String getName() {
        String path = getPath();
        return path.substring(path.lastIndexOf(separator) + 1, path.length());
    }

    /**
     * @return the path from the "res" folder on, with ".." in front: "/x/res/a/b" gives
     *         "../res/a/b"
     */
    public String getPath() {
        String abs = file.getAbsolutePath();
        int idx = abs.indexOf(separator + "res" + separator);
        if (idx < 0) {
            return abs;
        }
        return ".." + abs.substring(idx);
    }

    public String getParent() {
        String path = getPath();
        return path.substring(0, path.lastIndexOf(separator));
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean isFile() {
        return file.isFile();
    }

    public boolean exsists() {
        return file.exists();
    }

    public long lastModified() {
        return file.lastModified();
    }

    public File getFile() {
        return new File(getPath());
    }

    public InputStream getInputStream() {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
