package no.dravivio.client.appl.dbbrowser.file;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileView;

import no.dravivio.client.appl.dbbrowser.DBbrowserViewListRenderer;

/**
 * Names and types of the files of the DB browser's choosers: installs itself as the file view of
 * the chooser given. Database files ({@link DBbrowserFile}) are shown by their resource names;
 * map, image and template files by their types; other local files as the look and feel shows
 * them.
 */
public class DBbrowserFileView extends FileView {

    /**
     * Becomes the file view of the chooser.
     */
    public DBbrowserFileView(JFileChooser chooser) {
        if (chooser != null) {
            chooser.setFileView(this);
        }
    }

    public String getName(File f) {
        if (f instanceof DBbrowserFile) {
            return f.getName();
        }
        return null;
    }

    public String getDescription(File f) {
        return getTypeDescription(f);
    }

    /**
     * "MAP File", "PNG Image" ... by the extension; null (the default) for others.
     */
    public String getTypeDescription(File f) {
        if (f == null) {
            return null;
        }
        if (f instanceof DBbrowserFile && f.isDirectory()) {
            return "Folder";
        }
        String ext = extension(f);
        if (ext == null) {
            return (f instanceof DBbrowserFile) ? "File" : null;
        }
        if (ext.equals("map")) {
            return "MAP File";
        }
        if (ext.equals("png") || ext.equals("gif") || ext.equals("bmp")) {
            return ext.toUpperCase() + " Image";
        }
        if (ext.equals("jpg") || ext.equals("jpeg")) {
            return "JPG Image";
        }
        if (ext.equals("tif") || ext.equals("tiff")) {
            return "TIF Image";
        }
        return (f instanceof DBbrowserFile) ? ext.toUpperCase() + " File" : null;
    }

    public Icon getIcon(File f) {
        if (f instanceof DBbrowserFile) {
            return DBbrowserViewListRenderer.iconFor(f.isDirectory());
        }
        return null;
    }

    public Boolean isTraversable(File f) {
        if (f instanceof DBbrowserFile) {
            return Boolean.valueOf(f.isDirectory());
        }
        return null;
    }

    /**
     * The lower-case extension of a file name, or null.
     */
    public static String extension(File f) {
        String name = f.getName();
        int i = name.lastIndexOf('.');
        if (i <= 0 || i == name.length() - 1) {
            return null;
        }
        return name.substring(i + 1).toLowerCase();
    }
}
